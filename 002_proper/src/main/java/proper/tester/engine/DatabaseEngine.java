package proper.tester.engine;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import proper.tester.database.Column;
import proper.tester.database.DatabaseConfig;
import proper.tester.database.Table;

/**
 * Contient une représentation en mémoire ainsi que toutes les méthodes
 * permettant de communiquer avec la base de données.
 * 
 * @see Database Column
 *
 */
public class DatabaseEngine {
	private static DatabaseEngine instance = null;

	/**
	 * Fixed seed so that generated data can be reproduced.
	 */
	private static final long RANDOM_SEED = 0;

	private boolean isConnected = false;
	private Connection conn;
	private Random random;

	private DatabaseEngine() {

	}

	public static DatabaseEngine getInstance() {
		// Created on the first call; later calls return the same engine and its connection.
		if (instance == null) {
			instance = new DatabaseEngine();
		}
		return instance;
	}

	/**
	 * Établi une connexion entre l'application et une base de données sur le
	 * port par défaut du type donné.
	 * 
	 * @param type Le type de la base de données.
	 * @param server Le nom (ou l'adresse IP) du serveur hébergeant la base de
	 *        données.
	 * @param database Le nom de la base de données.
	 * @param user Le nom de l'utilisateur pour la connexion.
	 * @param password Le mot de passe pour la connexion.
	 * @return True si la connexion a été établi avec succès, false sinon.
	 * @see connect(String, String, String, String, String, String)
	 */
	public boolean connect(String type, String server, String database,
			String user, String password) {
		return connect(type, server, DatabaseConfig.getDefaultPort(type),
				database, user, password);
	}

	/**
	 * Établi une connexion entre l'application et une base de données.
	 * 
	 * @param type Le type de la base de données.
	 * @param server Le nom (ou l'adresse IP) du serveur hébergeant la base de
	 *        données.
	 * @param port Le port sur lequel le SGBD est branché.
	 * @param database Le nom de la base de données.
	 * @param user Le nom de l'utilisateur pour la connexion.
	 * @param password Le mot de passe pour la connexion.
	 * @return True si la connexion a été établi avec succès, false sinon.
	 * @see connect(String, String, String, String, String)
	 */
	public boolean connect(String type, String server, String port,
			String database, String user, String password) {
		return connect(DatabaseConfig.getDriver(type), DatabaseConfig.buildURL(
				type, server, port, database), user, password);
	}

	public Connection getConnection() {
		return conn;
	}

	/**
	 * Établi une connexion entre l'application et une base de données grâce au
	 * pilote donnée.
	 * 
	 * @param driver Le nom du pilote pour la connexion.
	 * @param url L'URL de connexion pour la connexion.
	 * @param user Le nom de l'utilisateur pour la connexion.
	 * @param password Le mot de passe pour la connexion.
	 * @return True si la connexion a été établi avec succès, false sinon.
	 */
	private boolean connect(String driver, String url, String user,
			String password) {
		boolean result = true;
		// When already connected, the call does nothing and returns true, even if the arguments
		// name another database.
		if (!isConnected) {
			try {
				// Loading the driver class registers it with DriverManager before getConnection
				// runs.
				Class.forName(driver);
				conn = DriverManager.getConnection(url, user, password);
				isConnected = true;
			} catch (SQLException e) {
				result = false;
				e.printStackTrace();
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Ferme la base de données si une connexion a été établie. Si l'application
	 * n'a pas été connectée à la base de données, cette méthode ne fait rien et
	 * retourne true.
	 * 
	 * @return True si la déconnexion a été effectué avec succès, false sinon.
	 */
	public boolean disconnect() {
		boolean result = true;
		if (isConnected) {
			try {
				conn.close();
				// If close throws, isConnected stays true.
				isConnected = false;
			} catch (SQLException e) {
				result = false;
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Récupère les tables enfants d'une table dans la base de données par
	 * l'intermédiaire des foreign keys et les ajoutes à la table enfants.
	 * 
	 * @param Table table à analyser.
	 * @return True si la récupération s'est déroulée correctement, false sinon.
	 * @see DatabaseEngine discoverRelations()
	 */
	private boolean getRelations(Table table) {
		// Returns false when not connected or when a metadata call throws; children added before
		// the failure stay in the tree.
		boolean result = false;
		Table parent = (Table) table.getParent();
		if (isConnected) {
			try {
				// Ajout des tables enfants de la table courante
				ResultSet exportSet = conn.getMetaData().getExportedKeys(null,
						null, table.getName());
				while (exportSet.next()) {
					String tableName = exportSet.getString("FKTABLE_NAME");
					Table child = getTableInfo(tableName);
					// Si la table n'est pas un ancêtre de la table courante et
					// qu'elle n'est pas déjà un de ces enfants
					if (parent == null
							|| (!hasAncestor(table, child) && !table
									.containsChild(child))) {
						child.setParent(table);
						child.setAllowsChildren(true);
						// The child's subtree is built before the child is attached to this table.
						getRelations(child); // Récursion pour les enfants
						table.addChild(child);
					}
				}
				// Ajout des tables parent de la table courante
				ResultSet importSet = conn.getMetaData().getImportedKeys(null,
						null, table.getName());
				// Tables reached through imported keys also become children, so the tree follows
				// foreign keys in both directions. Skipping the ancestors stops the walk from turning
				// back: when A exports a key to B, B's imported keys list A, which is B's parent, and
				// a cycle of keys leads back to a table higher up. At the root the parent is null and
				// every related table is added.
				while (importSet.next()) {
					String tableName = importSet.getString("PKTABLE_NAME");
					Table child = getTableInfo(tableName);
					// Si la table n'est pas un ancêtre de la table courante et
					// qu'elle n'est pas déjà un de ces enfants
					if (parent == null
							|| (!hasAncestor(table, child) && !table
									.containsChild(child))) {
						child.setParent(table);
						child.setAllowsChildren(true);
						getRelations(child); // Récursion pour les parents
						table.addChild(child);
					}
				}
				exportSet.close();
				importSet.close();
				result = true;
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	// Vrai si la table donnée est le parent de la table courante ou l'un de ses ancêtres
	private boolean hasAncestor(Table table, Table other) {
		for (Table t = (Table) table.getParent(); t != null; t = (Table) t.getParent())
			if (t.equals(other))
				return true;
		return false;
	}

	/**
	 * Récupère les informations d'une table dans la base de données.
	 * 
	 * @param Le nom de la table à récupérer.
	 * @return La table résultante.
	 * @see DatabaseEngine discoverRelations()
	 */
	private Table getTableInfo(String name) {
		Table result = null;
		ResultSet tableSet;
		if (isConnected) {
			try {
				// A Table with no columns is returned when no TABLE of this name exists; null is
				// returned only when not connected.
				result = new Table(name);
				result.setNbInstances(0);
				// The name is a JDBC metadata pattern, in which "_" and "%" act as wildcards.
				tableSet = conn.getMetaData().getTables(null, null, name,
						new String[] { "TABLE" });
				while (tableSet.next()) {
					ResultSet columnsSet = null;
					columnsSet = conn.getMetaData().getPrimaryKeys(null, null,
							name);
					// Primary keys are read first, then imported keys, then all columns. A column
					// already present is not added again, so it keeps the flags from the earlier
					// pass, and getColumnAt follows this order.
					while (columnsSet.next()) {
						Column tmpCol = new Column(columnsSet
								.getString("COLUMN_NAME"));
						tmpCol.isPk(true);
						// Every column gets a maximum of "1", so random(String) yields 1 for it
						// unless the maximum is changed later.
						tmpCol.setMaxValue("1");
						if (!result.containsColumn(tmpCol)) {
							result.addColumn(tmpCol);
						}
					}
					columnsSet.close();
					columnsSet = conn.getMetaData().getImportedKeys(null, null,
							name);
					while (columnsSet.next()) {
						Column tmpCol = new Column(columnsSet
								.getString("FKCOLUMN_NAME"));
						tmpCol.isFk(true, columnsSet.getString("PKTABLE_NAME"));
						tmpCol.setMaxValue("1");
						if (!result.containsColumn(tmpCol)) {
							result.addColumn(tmpCol);
						}
					}
					columnsSet.close();
					columnsSet = conn.getMetaData().getColumns(null, null, name,
							null);
					while (columnsSet.next()) {
						Column tmpCol = new Column(columnsSet
								.getString("COLUMN_NAME"));
						tmpCol.setMaxValue("1");
						if (!result.containsColumn(tmpCol)) {
							result.addColumn(tmpCol);
						}
					}
					columnsSet.close();
				}
				tableSet.close();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Lance une analyse de la connexion pour découvrir toutes les relations
	 * entre les tables de la base de données. Si une connexion à une base de
	 * données n'a pas été établie, cette méthode retourne null.
	 * 
	 * @param rootTableName Le nom de la table racine
	 * @return La table racine avec ses tables liées, null si non connecté.
	 */
	public Table discoverRelations(String rootTableName) {
		Table result = null;
		if (isConnected) {
			result = getTableInfo(rootTableName);
			getRelations(result);
		}
		return result;
	}

	/**
	 * Remplie une table ne possédant pas de parent avec de nouvelles
	 * instances.
	 * 
	 * @see DatabaseEngine generateData() generateFKData() generateSimpleData()
	 */
	private boolean generateRootData(Table table) {
		boolean result = true;
		int nbInstance = table.getNbInstances();
		if (isConnected) {
			try {
				for (int i = 0; i < nbInstance; i++) {
					String insertSql = "INSERT INTO " + table.getName() + " (";
					String valuesSql = "VALUES (";
					int commaCount = 0;
					// The labeled column and foreign keys are skipped here; label() and
					// linkGeneratedData write them later.
					for (int colCount = 0; colCount < table.getColumnCount(); colCount++) {
						Column tmpCol = table.getColumnAt(colCount);
						if (!tmpCol.equals(Labeler.getInstance()
								.getLabeledColumn()) && !tmpCol.isFk()) {
							// Si on ne viens pas de commencer
							if (commaCount != 0) {
								insertSql += ",";
								valuesSql += ",";
							}
							if (tmpCol.isPk()) {
								insertSql += tmpCol.getName();
								// Keys are the loop index, 0 to nbInstance-1, so a second run
								// inserts the same keys again.
								valuesSql += Integer.toString(i);
							} else {
								insertSql += tmpCol.getName();
								valuesSql += random(tmpCol.getMaxValue());
							}
							commaCount++;
						}
					}
					valuesSql += ");";
					insertSql += ") " + valuesSql;
					Statement insertStatement = conn.createStatement(
							ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_UPDATABLE);
					System.out.println("Inserting(RD): " + insertSql);
					insertStatement.executeUpdate(insertSql);
					insertStatement.close();
				}
			} catch (SQLException e) {
				result = false;
				e.printStackTrace();
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Remplie une table liée à son parent par une foreign key avec de
	 * nouvelles instances pour chaque instance du parent.
	 * 
	 * @see DatabaseEngine generateData() generateRootData() generateSimpleData()
	 */
	private boolean generateFKData(Table table) {
		boolean result = true;
		Table parent = (Table) table.getParent();
		// This counter is shared across all parent rows so primary keys stay distinct in this
		// table. Two parent rows drawing 2 and 3 instances give keys 0 to 4.
		int idCount = 0;
		String selectSql = "SELECT " + parent.getPrimaryKey().getName()
				+ " AS PK FROM " + parent.getName();
		if (isConnected) {
			try {
				// Pour chaque instance du parent
				Statement selectStatement = conn.createStatement(
						ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_UPDATABLE);
				ResultSet selectSet = selectStatement.executeQuery(selectSql);
				while (selectSet.next()) {
					String parentPk = selectSet.getString("PK");
					int nbInstance = 1;
					// Between 1 and getNbInstances() rows for this parent row. It is 0 when
					// getNbInstances() is 0 or less, which leaves the parent row without children.
					nbInstance = random(table.getNbInstances());
					for (int i = 0; i < nbInstance; i++) {
						String insertSql = "INSERT INTO " + table.getName()
								+ " (";
						String valuesSql = "VALUES (";
						int commaCount = 0;
						// Pour chaque colonne
						for (int colCount = 0; colCount < table
								.getColumnCount(); colCount++) {
							Column tmpCol = table.getColumnAt(colCount);
							// The labeled column is left for label(), and foreign keys to tables
							// other than the parent are left for linkGeneratedData.
							if (!tmpCol.equals(Labeler.getInstance()
									.getLabeledColumn())
									&& (!tmpCol.isFk() || parent
											.containsColumn(tmpCol))) {
								// Si on ne viens pas de commencer
								if (commaCount != 0) {
									insertSql += ",";
									valuesSql += ",";
								}
								if (tmpCol.isPk()) {
									insertSql += tmpCol.getName();
									valuesSql += Integer.toString(idCount);
								} else if (tmpCol.isFk()
										&& parent.equals(tmpCol.getFkTable())) {
									insertSql += tmpCol.getName();
									valuesSql += parentPk;
								} else if (!tmpCol.isFk()) {
									insertSql += tmpCol.getName();
									valuesSql += random(tmpCol.getMaxValue());
								}
								commaCount++;
							}
						}
						valuesSql += ");";
						insertSql += ") " + valuesSql;
						Statement insertStatement = conn.createStatement(
								ResultSet.TYPE_SCROLL_INSENSITIVE,
								ResultSet.CONCUR_UPDATABLE);
						System.out.println("Inserting(FK): " + insertSql);
						insertStatement.executeUpdate(insertSql);
						insertStatement.close();
						idCount++;
					}
				}
				selectSet.close();
				selectStatement.close();
			} catch (SQLException e) {
				result = false;
				e.printStackTrace();
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Remplie une table possédant un parent avec autant de nouvelles
	 * instances que le parent en contient.
	 * 
	 * @see DatabaseEngine generateData() generateFKData() generateRootData()
	 */
	private boolean generateSimpleData(Table table) {
		boolean result = true;
		Table parent = (Table) table.getParent();
		// Stays 0 if the count query fails, in which case no row is inserted.
		int nbInstances = 0;

		/* Se connecte et exécute les requêtes */
		try {
			Statement selectStatement = conn.createStatement(
					ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_UPDATABLE);
			ResultSet selectSet = selectStatement.executeQuery("SELECT COUNT(*) AS NB"
					+ " FROM " + parent.getName() + ";");
			while (selectSet.next()) {
				nbInstances = selectSet.getInt("NB");
			}
			selectSet.close();
			selectStatement.close();
		} catch (SQLException e) {
			result = false;
			e.printStackTrace();
		} catch (Exception e) {
			result = false;
			e.printStackTrace();
		}
		// Keys run from 0 to n-1, where n is the parent's row count. A failed insert is printed
		// and skipped, and false is returned.
		for (int i = 0; i < nbInstances; i++) {
			String sqlInsert = "INSERT INTO " + table.getName() + " (";
			String sqlValues = "VALUES (";
			int commaCount = 0;

			for (int colCount = 0; colCount < table.getColumnCount(); colCount++) {
				Column tmpCol = table.getColumnAt(colCount);
				if (!tmpCol.equals(Labeler.getInstance().getLabeledColumn())
						&& !tmpCol.isFk()) {
					if (commaCount != 0) {
						sqlInsert += ", ";
						sqlValues += ", ";
					}
					sqlInsert += tmpCol.getName();
					if (tmpCol.isPk()) {
						sqlValues += Integer.toString(i);
					} else {
						sqlValues += random(tmpCol.getMaxValue());
					}
					commaCount++;
				}
			}
			sqlValues += ");";
			sqlInsert += ") " + sqlValues;

			if (isConnected) {
				try {
					Statement insertStatement = conn.createStatement(
							ResultSet.TYPE_SCROLL_INSENSITIVE,
							ResultSet.CONCUR_UPDATABLE);
					System.out.println("Inserting(SD): " + sqlInsert);
					insertStatement.executeUpdate(sqlInsert);
					insertStatement.close();
				} catch (SQLException e) {
					result = false;
					e.printStackTrace();
				} catch (Exception e) {
					result = false;
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Remplie une table avec de nouvelles instances.
	 * 
	 * @param table La table courante
	 * @return True si la génération c'est déroulé correctement.
	 * @see DatabaseEngine generateRootData() generateFKData()
	 *      generateSimpleData()
	 */
	private boolean generateData(Table table) {
		boolean result = true;
		if (result) {
			// The parent must already hold rows, since generateFKData reads its keys and
			// generateSimpleData counts them. That is why the current table is filled before its
			// children.
			if (!table.isRoot()) {
				// A child holding the parent's primary key column gets a random number of rows per
				// parent row; any other child gets exactly as many rows as the parent.
				if (table
						.containsColumn(((Table) table.getParent()).getPrimaryKey())) {
					result = generateFKData(table);
				} else {
					result = generateSimpleData(table);
				}
			} else {
				result = generateRootData(table);
			}
		}

		if (result) {
			// Every child is generated; the returned value is false when any child fails.
			for (int childCount = 0; childCount < table.getChildCount(); childCount++) {
				result = generateData((Table) table.getChildAt(childCount)) && result;
			}
		}
		return result;
	}

	/**
	 * Lie les instances de la base de données.
	 * 
	 * @see DatabaseEngine generateData() generateFKData()
	 *      generateSimpleData()
	 */
	private boolean linkGeneratedData(Table table) {
		boolean result = true;
		ResultSet selectPkSet;
		ResultSet selectFkSet;
		// Children are linked before this table. This table's columns are linked only when every
		// child was linked.
		for (int i = 0; i < table.getChildCount(); i++) {
			Table child = (Table) table.getChildAt(i);
			result = linkGeneratedData(child) && result;
		}
		if (result) {
			for (int colCount = 0; colCount < table.getColumnCount(); colCount++) {
				Table parent = (Table) table.getParent();
				Column tmpCol = table.getColumnAt(colCount);
				// Only foreign keys that do not point to the parent are linked here, because the
				// parent link is already written during generation. At the root every foreign key
				// qualifies.
				if (tmpCol.isFk()
						&& (table.isRoot() || !parent
								.equals(tmpCol.getFkTable()))) {
					// Relie la table
					// Détermine le nombre de fois selon le max du parent
					int nbInstances = 1;
					// Formule les deux requêtes
					String selectFkSql = "SELECT " + tmpCol.getName()
							+ " AS FK_COL FROM " + tmpCol.getFkTable() + ";";
					String selectPkSql = "SELECT "
							+ table.getPrimaryKey().getName()
							+ " AS PK_COL FROM " + table.getName() + ";";
					// Se connecte et exécute les requêtes
					if (isConnected) {
						try {
							Statement selectFkStatement = conn
									.createStatement(
											ResultSet.TYPE_SCROLL_INSENSITIVE,
											ResultSet.CONCUR_UPDATABLE);
							Statement selectPkStatement = conn
									.createStatement(
											ResultSet.TYPE_SCROLL_INSENSITIVE,
											ResultSet.CONCUR_UPDATABLE);
							selectFkSet = selectFkStatement
									.executeQuery(selectFkSql);
							selectPkSet = selectPkStatement
									.executeQuery(selectPkSql);

							Statement updateStatement = conn
									.createStatement(
											ResultSet.TYPE_SCROLL_INSENSITIVE,
											ResultSet.CONCUR_UPDATABLE);

							// Rows are paired by position. With 3 referenced values a, b, c and 5
							// rows here, the first three rows of the key select get a, b, c, and
							// the last two are left unchanged. Neither select has ORDER BY, so the
							// pairing follows the order the database returns.
							while (selectFkSet.next()) {
								String fkValue = selectFkSet
										.getString("FK_COL");
								for (int j = 0; j < nbInstances; j++) {
									if (selectPkSet.next()) {
										String pkValue = selectPkSet
												.getString("PK_COL");
										String updateSql = "UPDATE "
												+ table.getName() + " SET "
												+ tmpCol.getName() + "="
												+ fkValue + " WHERE "
												+ table.getPrimaryKey().getName()
												+ "=" + pkValue + ";";
										updateStatement.executeUpdate(updateSql);
									}
								}
							}
							selectFkSet.close();
							selectPkSet.close();
							selectFkStatement.close();
							selectPkStatement.close();
							updateStatement.close();
						} catch (SQLException e) {
							result = false;
							e.printStackTrace();
						} catch (Exception e) {
							result = false;
							e.printStackTrace();
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Construit le requête SQL permettant de sélectionner les instances de la
	 * table donnée en paramètre corespondantes à la contrainte spécifiée dans
	 * la problématique. Ce select se contentera de récupérer la Primary Key de
	 * la table courante
	 * 
	 * @param tableCondition
	 * @return la chaîne de caractères correspondant à la requête demandée, null
	 *         si la table est absente ou la racine
	 */
	public String buildLabelingSelect(Table tableCondition) {
		String result = null;
		// Aucune table de condition, ou la racine : pas de requête
		if (tableCondition == null || tableCondition.isRoot())
			return result;
		String sql = null;
		Column conditionColumn = null;
		Column selectedColumn = tableCondition.getPrimaryKey();
		int limit = Labeler.getInstance().getLimitCondition();
		int[] cardinality = Labeler.getInstance().getCardinality();
		// Cardinality entries are used from index depth-1 downward, one per non-root ancestor, and
		// the root level takes the next one. For a condition table C with parent P under root R
		// and depth 2, this uses cardinality[1] and then cardinality[0]. The array therefore needs
		// at least depth entries, and the chain may have at most depth-1 non-root ancestors.
		int iterCardinality = Labeler.getInstance().getDepth() - 1;
		Table parent = (Table) tableCondition.getParent();
		Column parentSelectedColumn = parent.getPrimaryKey();

		if (!tableCondition.isRoot()) {
			// On récupère la colonne de la condition
			for (int i = 0; i < tableCondition.getColumnCount(); i++) {
				Column tmpCol = tableCondition.getColumnAt(i);
				if (tmpCol.equals(Labeler.getInstance().getColumnCondition())) {
					conditionColumn = tmpCol;
				}
				if (tmpCol.isFk()){
					if (((Table)tableCondition.getParent()).containsColumn(tmpCol)) {
						selectedColumn = tmpCol;
					}
				}
			}
			sql = "SELECT " + selectedColumn.getName()
					+ " FROM " + tableCondition.getName()
					+ " WHERE " + conditionColumn.getName() + "<=" + limit
					+ " GROUP BY " + selectedColumn.getName();
			// Each pass closes the current level with an upper bound on rows per group. It then
			// wraps that level as the IN list of the parent level, so the query grows outward from
			// the condition table to the root.
			while (!parent.isRoot()) {
				sql += " HAVING COUNT(*) <= " + cardinality[iterCardinality];
				iterCardinality--;
				parentSelectedColumn = parent.getPrimaryKey();
				for (int i = 0; i < parent.getColumnCount(); i++) {
					Column tmpCol = parent.getColumnAt(i);
					if (tmpCol.isFk()){
						if (((Table)parent.getParent()).containsColumn(tmpCol)) {
							parentSelectedColumn = tmpCol;
						}
					}
				}
				sql = "SELECT " + parentSelectedColumn.getName()
						+ " FROM " + parent.getName()
						+ " WHERE " + selectedColumn.getName() + " IN (" + sql
						+ ")" + " GROUP BY " + parentSelectedColumn.getName();
				parent = (Table) parent.getParent();
				selectedColumn = parentSelectedColumn;
			}
			// On est sur la table racine
			sql += " HAVING COUNT(*) >= " + cardinality[iterCardinality];
			// On obtient notre SELECT global
			sql = "SELECT " + parent.getPrimaryKey().getName() + " FROM "
					+ parent.getName() + " WHERE " + parentSelectedColumn.getName()
					+ " IN (" + sql + ")" + " GROUP BY "
					+ parent.getPrimaryKey().getName() + ";";
			result = sql;
		}
		return result;
	}

	/**
	 * Récupère la table correspondant à la table de la condition. Les cas de
	 * conditions sur la table courante ne sont pas traités
	 * 
	 * @param table
	 *            la table courante
	 * @return la référence vers la table contenant la condition
	 */
	private Table labelingConditionTable(Table table) {
		Table result = null;
		Table child = null;
		// Depth-first search. A match on this table takes precedence over one found among its
		// descendants, and the result is null when the condition table is absent.
		for (int i = 0; i < table.getChildCount(); i++) {
			child = labelingConditionTable((Table) table.getChildAt(i));
			if ((child != null) && (child.equals(Labeler.getInstance()
					.getTableCondition()))) {
				result = child;
			}
		}
		if (table.equals(Labeler.getInstance().getTableCondition())) {
			result = table;
		}
		return result;
	}

	/**
	 * Construit les requêtes SQL permettant de labéliser correctement les
	 * données selon les paramètres passés à l'initialisation de Labeler.
	 * 
	 * @param table
	 *            la table courante
	 * @return un booléen à vrai si l'opération de labélisation s'est bien
	 *         déroulée
	 */
	public boolean label(Table table) {
		boolean result = true;
		ResultSet selectSet = null;
		String matchLabel = Labeler.getInstance().getMatchLabel();
		String noMatchLabel = Labeler.getInstance().getNoMatchLabel();
		Column labeledColumn = Labeler.getInstance().getLabeledColumn();
		// labelingConditionTable returns null when the condition table is not in this tree, and
		// buildLabelingSelect then returns null, as for the root; label returns false.
		String selectSql = buildLabelingSelect(labelingConditionTable(table));
		String matchUpdateSql = "UPDATE " + table.getName() + " SET "
				+ labeledColumn.getName() + "= ? WHERE "
				+ table.getPrimaryKey() + " IN (";
		String noMatchUpdateSql = "UPDATE " + table.getName() + " SET "
				+ labeledColumn.getName() + "= ? WHERE "
				+ table.getPrimaryKey() + " NOT IN (";
		int commaCount = 0;

		if (selectSql == null) {
			result = false;
		} else if (isConnected) {
			try {
				Statement selectStatement = conn.createStatement(
						ResultSet.TYPE_SCROLL_INSENSITIVE,
						ResultSet.CONCUR_UPDATABLE);

				selectSet = selectStatement.executeQuery(selectSql);
				System.out.println("Lines to select: " + selectSql);

				commaCount = 0;
				while (selectSet.next()) {
					if (commaCount != 0) {
						matchUpdateSql += ",";
						noMatchUpdateSql += ",";
					}
					// Ids from the select are written into the statement text; only the label
					// values are bound as parameters.
					matchUpdateSql += selectSet.getString(1);
					noMatchUpdateSql += selectSet.getString(1);
					commaCount++;
				}
				selectSet.close();
				selectStatement.close();
				matchUpdateSql += ");";
				noMatchUpdateSql += ");";
				if (commaCount > 0) {
					System.out.println("Updating matching values: "
							+ matchUpdateSql);
					System.out.println("Updating other values: "
							+ noMatchUpdateSql);
					PreparedStatement matchStatement = conn
							.prepareStatement(matchUpdateSql);
					matchStatement.setString(1, matchLabel);
					matchStatement.executeUpdate();
					matchStatement.close();
					PreparedStatement noMatchStatement = conn
							.prepareStatement(noMatchUpdateSql);
					noMatchStatement.setString(1, noMatchLabel);
					noMatchStatement.executeUpdate();
					noMatchStatement.close();
				} else {
					// Aucune instance ne matche
					noMatchUpdateSql = "UPDATE " + table.getName() + " SET "
							+ labeledColumn.getName() + "= ?;";
					System.out.println("Updating values: " + noMatchUpdateSql);
					PreparedStatement noMatchStatement = conn
							.prepareStatement(noMatchUpdateSql);
					noMatchStatement.setString(1, noMatchLabel);
					noMatchStatement.executeUpdate();
					noMatchStatement.close();
				}
			} catch (SQLException e) {
				result = false;
				e.printStackTrace();
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Genère un nombre explicite de données dans la base de données à partir de l'arbre de la base de données.
	 * 
	 * @param table
	 *            la table courante
	 * @return un booléen à vrai si la génération s'est bien déroulée
	 */
	public boolean generation(Table table) {
		// A fixed seed makes every generation run insert the same values.
		random = new Random(RANDOM_SEED);
		boolean result = generateData(table);
		if (result)
			result = linkGeneratedData(table);
		return result;
	}

	/**
	 * maxVal must be a decimal integer, otherwise parseInt throws NumberFormatException, which the
	 * generating methods catch as a failure.
	 */
	private String random(String maxVal) {
		return Integer.toString(random(Integer.parseInt(maxVal)));
	}

	/**
	 * Returns a value in 1..maxVal. For example, maxVal 3 gives nextInt(3) in 0..2, plus 1, so 1,
	 * 2 or 3. A maxVal of 0 or below gives 0.
	 */
	private int random(int maxVal) {
		int rnd = 0;
		if (maxVal > 0) {
			rnd = random.nextInt(maxVal) + 1;
		}
		return rnd;
	}

	public static void main(String args[]) {
		// Tester's default settings (Tester.initializeDefault)
		getInstance().connect("postgresql", "localhost", "sample", "sample", "PASSWORD");
		Table table = DatabaseEngine.getInstance().discoverRelations("train");
		Labeler.getInstance().setLabeledColumn(table.getColumnAt(1));
		// One entry per level, matching setDepth(2).
		int[] cardinality = new int[2];
		cardinality[0] = 1;
		cardinality[1] = 1;

		/* Comparaison */
		Labeler.getInstance().setMatchLabel("east");
		Labeler.getInstance().setNoMatchLabel("west");
		Labeler.getInstance().setTableCondition("load1");
		Labeler.getInstance().setColumnCondition("load1_weight");
		Labeler.getInstance().setLimitCondition(5);
		Labeler.getInstance().setDepth(2);
		Labeler.getInstance().setCardinality(cardinality);

		getInstance().generateData(table);
		getInstance().linkGeneratedData(table);

		getInstance().disconnect();

	}
}
