/*
 * Runs CARDINALIZER and then Export against a local PostgreSQL database named sample. Rows are
 * inserted into ilot and batiment, CARDINALIZER builds _cardinalized with a count of the related
 * batiment rows for each ilot, and Export writes that table as an ARFF file. setUp opens the
 * connection and calls tearDown first, so the test starts from empty tables and no result table.
 */
package proper.app;

import static org.junit.Assert.*;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import proper.io.TextFile;

/** CARDINALIZER and Export with the options of Tester's experiment file, on the database "sample". */
public class CardinalizerExportTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Connection conn;

  /**
   * Connection options shared by both tools; args appends each tool's own options after them.
   */
  private static final String[] CONNECTION = {"-verbose", "", "-url", "jdbc:postgresql://localhost:5432/",
    "-user", "sample", "-password", "PASSWORD", "-driver", "org.postgresql.Driver", "-sql_limit", "LIMIT %ROWS%",
    "-database", "sample"};

  private void insert(String sql, Object... values) throws Exception {
    PreparedStatement st = conn.prepareStatement(sql);
    for (int i = 0; i < values.length; i++)
      st.setObject(i + 1, values[i]);
    st.executeUpdate();
    st.close();
  }

  private static String[] args(String... args) {
    // Copies CONNECTION into a longer array and fills the tail with args; for example, the 14
    // shared entries plus 2 given ones yield 16.
    String[] result = Arrays.copyOf(CONNECTION, CONNECTION.length + args.length);
    System.arraycopy(args, 0, result, CONNECTION.length, args.length);
    return result;
  }

  @Before
  public void setUp() throws Exception {
    conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/sample", "sample", "PASSWORD");
    tearDown();
  }

  @After
  public void tearDown() throws Exception {
    conn.createStatement().executeUpdate("DELETE FROM batiment; DELETE FROM ilot; DROP TABLE IF EXISTS _cardinalized");
  }

  @Test
  public void countsRelatedRowsAndExportsArff() throws Exception {
    insert("INSERT INTO ilot VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)", 1, 10, "yes", 2, 20, "no", 3, 30, "no");
    insert("INSERT INTO batiment VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)", 1, 1, 5, 2, 1, 6, 3, 2, 70);
    String[] cardinalizer = args("-table", "ilot", "-field", "classe", "-result_table", "_cardinalized",
      "-exclude_tables", "_flat,_cardinalized,_file*", "-join", "leftouter", "-max_depth", "=1", "-any_index");

    assertTrue(new CARDINALIZER().run(cardinalizer));
    ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM _cardinalized ORDER BY ilot_id");
    assertEquals("classe", rs.getMetaData().getColumnName(4));
    String rows = "";
    while (rs.next())
      rows += rs.getString(1) + "," + rs.getString(2) + "," + rs.getString(3) + "," + rs.getString(4) + ";";
    // Columns are id, surface, batiment count and classe. Ilot 1 has two batiment rows pointing at
    // it, ilot 2 has one and ilot 3 has none. The left outer join still keeps ilot 3, with a count
    // of 0.
    assertEquals("1,10,2,yes;2,20,1,no;3,30,0,no;", rows);

    // a second run replaces the table
    insert("INSERT INTO batiment VALUES (?, ?, ?)", 4, 3, 8);
    assertTrue(new CARDINALIZER().run(cardinalizer));
    File arff = new File(tmp.getRoot(), "t-cardtest.arff");
    assertTrue(new Export().run(args("-table", "_cardinalized", "-field", "classe", "-exclude_fields", "*_id_*,*_id*,id1,idstr*,id",
      "-order", "yes", "-output", arff.getPath(), "-type", "classified")));
    // After the extra batiment row for ilot 3 and the rerun, ilot 3 counts 1. The id columns are
    // dropped by -exclude_fields, leaving surface, the count and the nominal class in the ARFF.
    assertEquals(Arrays.asList("@relation _cardinalized", "", "@attribute surface NUMERIC", "@attribute batiment_count NUMERIC",
      "@attribute classe {no,yes}", "", "@data", "10,2,yes", "20,1,no", "30,1,no"), TextFile.load(arff.getPath()));
  }
}
