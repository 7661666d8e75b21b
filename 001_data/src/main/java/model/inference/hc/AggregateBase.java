package model.inference.hc;

import java.util.Objects;

import data.aggregate.AggregateFunction;
import data.feature.LinkFeature;
import data.feature.SingleValueFeature;

/**
 * An aggregate without its conditions: the function, the link it aggregates over and the
 * aggregated feature (null for a count). Equality and hash are by value, so it serves as a map key.
 */
public class AggregateBase {
	private AggregateFunction<?> function;
	private LinkFeature link;
	private SingleValueFeature feature;

	public AggregateBase(AggregateFunction<?> function, LinkFeature link, SingleValueFeature feature) {
		this.function = function;
		this.link = link;
		this.feature = feature;
	}

	public AggregateFunction<?> getFunction() {
		return function;
	}

	public LinkFeature getLink() {
		return link;
	}

	public SingleValueFeature getFeature() {
		return feature;
	}

	@Override
	public int hashCode() {
		return Objects.hash(function, link, feature);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof AggregateBase)) return false;
		AggregateBase other = (AggregateBase) obj;
		// AggregateFunction compares by name through its equals(AggregateFunction) overload.
		return (function == null ? other.function == null : other.function != null && function.equals(other.function))
				&& Objects.equals(link, other.link) && Objects.equals(feature, other.feature);
	}

	@Override
	public String toString() {
		return function + "(" + link + (feature == null ? "" : "." + feature) + ")";
	}
}
