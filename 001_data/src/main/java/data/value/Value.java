package data.value;

/**
 * A basic value, of type String and/or Double
 */
public class Value implements Cloneable,Comparable<Value>{
    
    protected String str;
    protected Double num;
    protected Double weight;

    
    /**
     * Create an empty value
     */
    public Value(){
        // num is left null, so this value has neither a number nor a string.
        this.str = null;
        this.weight = 1.;
    }

    /**
     * Create a character String
     * @param s a character String
     */
    public Value(String s){
        this.num = null;
        this.str = s;
        this.weight = 1.;
    }

    /**
     * Create a numerical value
     * @param n a numerical value
     */
    public Value(Double n){
        // n must not be null, because the string form is built from it, for example 2.5 gives
        // "2.5".
        this.num = n;
        this.str = n.toString();
        this.weight = 1.;
    }

    /**
     * Create a character String with a weight
     * @param s a character String
     */
    public Value(String s, Double w){
        this.num = null;
        this.str = s;
        this.weight = w;
    }

    /**
     * Create a numerical value with a weight
     * @param n a numerical value
     */
    public Value(Double n, Double w){
        this.num = n;
        this.str = n.toString();
        this.weight = w;
    }
    
    /**
     * Equality test
     */
    public boolean equals(Object obj) {
        // Numbers are compared when both sides have one, and strings otherwise. So the numeric 1.0
        // equals the string value "1.0". The weight is ignored.
        if (obj instanceof Value) {
            Value v = (Value) obj;
            if(this.num!=null && v.getNumericValue()!=null){
                return this.num.equals(v.getNumericValue());
            }
            else {
                return this.str == null ? v.getStringValue() == null : this.str.equals(v.getStringValue());
            }
        } else {
            if (this == obj) return true;
            return false;
        }
    }

    /**
     * Consistent with equals, since equal numbers give the same string form.
     */
    @Override
    public int hashCode(){
        return this.str == null ? 0 : this.str.hashCode();
    }

    /**
     * Compare test
     */
    public int compareTo(Value val){
        // Numbers within 5 units in the last place compare as 0, so 0.1 + 0.2 and 0.3 are treated
        // as equal. The bits of negative doubles are remapped so the order of the longs follows
        // the order of the doubles. NaN falls back to Double.compareTo.
        if(this.num!=null && val.getNumericValue()!=null){
            double expected = this.num;
            double actual = val.getNumericValue();

            long expectedBits = Double.doubleToLongBits(expected);
            if ( expectedBits < 0 )
                expectedBits = 0x8000000000000000L - expectedBits;

            long actualBits = Double.doubleToLongBits(actual);
            if ( actualBits < 0 )
                actualBits = 0x8000000000000000L - actualBits;

            long difference = Math.abs(actualBits - expectedBits);

            if(Double.isNaN(expected) || Double.isNaN(actual) || difference>5){
                return this.num.compareTo(val.getNumericValue());
            }
            else{
                return 0;
            }
        }
        else{
            return this.str.compareTo(val.getStringValue());
        }
    }
    
    /**
     * Return the value as a character String
     * @return the character String
     */
    public String getStringValue(){
        return str;
    }
    
    /**
     * Return the value as a numerical value
     * @return a Double
     */
    public Double getNumericValue(){
        return num;
    }

    /**
     * Return the weight
     */
    public Double getWeight() {
        return this.weight;
    }

    /**
     * The copy keeps the string, the number and the weight.
     */
    public Value clone(){
        final Value res = new Value(this.str, this.weight);
        res.num = this.num;
        return res;
    }

    public String toString() {
        return this.str == null ? "null" : this.str.toString();
    }
    
}
