package data.catalog;

import data.Type;
import data.aggregate.AggregateFunction;
import data.feature.BasicFeature;
import data.feature.LinkFeature;
import data.feature.SimpleFeature;
import data.feature.SingleValueFeature;
import data.instance.Instance;
import data.instance.Instances;
import data.value.Value;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

import model.inference.hc.AggregateBase;

import util.Couple;

/**
 * Implémentation de l'interface Catalog, pour des instances stockées en mémoire.
 *
 */
public class CatalogFile extends Catalog
{
	/**
	 Toutes les features de la base, par type
	 */
	private HashMap<Type, Couple<ArrayList<LinkFeature>, ArrayList<SimpleFeature>>> featuresByType;

	/**
	 Features indexées par nom
	 */
	private HashMap<String, BasicFeature> featuresByName;


	/**
	 Types présents en base
	 */
	private HashMap<String, Type> types;

	/**
	 Fonctions d'aggrégation présentes
	 */
	private ArrayList<AggregateFunction<?>> functions;

	/**
	 Catalogues des liens
	 */
	private HashMap<LinkFeature, CatalogLinks> catalogLinks;

	/**
	 Catalogues des attributs
	 */
	private HashMap<SimpleFeature, CatalogAttributes> catalogAttributes;


	/**
	 Constructeur
	 */
	public CatalogFile()
	{
		// The empty maps must exist before fillCatalog or clone fill them. The instances field is
		// inherited from Catalog.
		super();
		featuresByName = new HashMap<>();
		featuresByType = new HashMap<>();
		types = new HashMap<>();
		catalogLinks = new HashMap<>();
		catalogAttributes = new HashMap<>();
		instances = new Instances();
	}



	/**
	 * Retourne la feature ayant ce nom
	 * @param n nom de la feature à rechercher
	 * @return feature avec le nom n
	 */
	@Override
	public BasicFeature getFeatureByName(String n) {return featuresByName.get(n);}





	/**
	 * Remplis le catalogue à partir des fichiers
	 * @param fileNamePrd nom du fichier prd
	 * @param fileNameFct nom du fichier fct
	 * @throws IOException erreur d'IO
	 */
	public void fillCatalog(String fileNamePrd, String fileNameFct) throws IOException
	{
		// construction des features
		processPrdFile(fileNamePrd);

		// construction des maps
		processFctFile(fileNameFct);

		// construction des index
		for (CatalogLinks catLink: catalogLinks.values())
			catLink.createIndexes(this);
	}






	// Méthodes de construction du catalogue à partir des fichiers ***********************************************
	/**
	 * Traite le fichier prd, crée les attributs et les tables vides qui seront ensuite remplies.
	 * @param place chemin vers le fichier prd.
	 * @throws IOException erreur d'IO
	 */
	public void processPrdFile(String place) throws IOException
	{
		// The prd file must exist, or FileReader throws. The fct file, by contrast, may be
		// missing.
		FileReader fr = new FileReader(place);
		String prdContent = new String();
		// read character
		int c;
		while((c=fr.read())!=-1)
			prdContent+=(char)c;
		fr.close();
		// split lines
		String[] lines = prdContent.split("\n");

		// séparer les lignes par catégorie
		ArrayList<String> linesIndiv = new ArrayList<>(lines.length);
		ArrayList<String> linesStruct = new ArrayList<>(lines.length);
		ArrayList<String> linesProp = new ArrayList<>(lines.length);
		ArrayList<String> linesType = new ArrayList<>(lines.length);

		// progresser ligne par ligne
		int type = -1;
		// la section courante est fixée par la dernière ligne d'en-tête rencontrée
		for (int i=0; i<lines.length; i++)
		{
			if(lines[i].isEmpty())
				continue;
			// signal dun commentaire
			if((lines[i].charAt(0) == '%') || (lines[i].charAt(0) == '!'))
				continue;
			// signal de ligne qui indique le type ou remplir
			if (lines[i].equals("-INDIVIDUAL"))
			{ type = 0; continue;}
			if (lines[i].equals("-STRUCTURAL"))
			{type = 1;continue;}
			if (lines[i].equals("-PROPERTIES"))
			{type = 2;continue;}
			if (lines[i].equals("-TYPES"))
			{type = 3;continue;}
			// sinon écrit le contenu de la ligne dans le bon tableau selon le type courant
			if(type == 0) { linesIndiv.add(lines[i]); continue;}
			if(type == 1) { linesStruct.add(lines[i]); continue;}
			if(type == 2) { linesProp.add(lines[i]); continue;}
			if(type == 3) { linesType.add(lines[i]); continue;}
		}


		// traiter les lignes par catégorie
		for(int i=0; i<linesType.size(); i++)
			processTypes(linesType.get(i));
		for(int i=0; i<linesStruct.size(); i++)
			processBasicFeatures(linesStruct.get(i), 1);
		for(int i=0; i<linesProp.size(); i++)
			processBasicFeatures(linesProp.get(i), 2);
	}

	/**
	 * Expects "name kind" separated by single spaces. Kind 0 parses values as strings and kind 1
	 * as doubles. A missing kind throws, and extra tokens are ignored.
	 */
	private void processTypes(String line)
	{
		// mapper le type au numéro
		String[] tokens = line.split(" ");
		String name = tokens[0];
		int kind = Integer.parseInt(tokens[1]);
		Type t = new Type(name);
		t.setKind(kind);
		// ajouter aux types
		types.put(name, t);
	}

	/**
	 * A missing fct file leaves the features defined but with no data.
	 */
	private void processFctFile(String place) throws IOException
	{
		// lire le fichier ligne par ligne
		File fct = new File(place);
		if(!fct.exists())
			return;
		try (BufferedReader fr2 = new BufferedReader(new FileReader(fct)))
		{
			String line = null;
			while( (line = fr2.readLine()) != null)
			{
				if(line.isEmpty())
					continue;
				if(line.charAt(0) == '!') continue;
				if(line.charAt(0) == '%') continue;
				processLine(line);
			}
		}
	}

	/*
	Traite la ligne et ajoute la donnée dans le catalogue d'attributes ou links.
	 */
	private void processLine(String line)
	{
		// decoder puis vérifier les valeurs
		String[] temp1 = line.split("\\(");
		String name = temp1[0];
		BasicFeature bf = featuresByName.get(name);
		if (bf != null)
		{
			String[] temp2 = temp1[1].split("\\)");
			String[] arguments = temp2[0].split(",");
			// première argument pour le contenu de la feature
			String arg1 = arguments[0];
			Value rv1 = null;
			// A kind other than 0 or 1 leaves the value null.
			if (bf.getTypeIn().getKind() == 0)
				rv1 = new Value(arg1);
			else if (bf.getTypeIn().getKind() == 1)
				rv1 = new Value(Double.valueOf(arg1));
			// Each value is added to its type's domain only once.
			if (!(bf.getTypeIn().getValues().contains(rv1)))
				bf.getTypeIn().getValues().add(rv1);

			// deuxième argument
			String arg2 = arguments[1];
			Value rv2 = null;
			if (bf.getTypeOut().getKind() == 0)
				rv2 = new Value(arg2);
			else if (bf.getTypeOut().getKind() == 1)
				rv2 = new Value(Double.valueOf(arg2));
			if (!(bf.getTypeOut().getValues().contains(rv2)))
				bf.getTypeOut().getValues().add(rv2);


			// inserer la ligne (type instancie) dans la map correspondante.
			insert(bf, rv1, rv2);
		}

	}

	/**
	 * n is 1 for structural lines, which become links, and 2 for property lines, which become
	 * attributes. tokens[1] is never read.
	 */
	private void processBasicFeatures(String pred, int n)
	{
		String[] tokens = pred.split(" ");
		String name = tokens[0];
		String firstArg = tokens[2];
		String secondArg = tokens[3];
		// cas d'un lien
		if(n==1)
		{
			// split arguments
			String typeArg1 = firstArg.split(":")[1];
			String typeArg2 = secondArg.split(":")[1];
			// typeArg 1
			Type t1 = types.get(typeArg1);
			if(!(featuresByType.containsKey(t1)))
			{
				ArrayList<LinkFeature> a1 = new ArrayList<>();
				ArrayList<SimpleFeature> a2 = new ArrayList<>();
				featuresByType.put(t1, new Couple<>(a1,a2));
			}
			// typeArg 2
			Type t2 = types.get(typeArg2);
			if(!(featuresByType.containsKey(t2)))
			{
				ArrayList<LinkFeature> a1 = new ArrayList<>();
				ArrayList<SimpleFeature> a2 = new ArrayList<>();
				featuresByType.put(t2, new Couple<>(a1,a2));
			}

			// créer la feature
			LinkFeature featToAdd = new LinkFeature(name,t1 ,t2);

			// ajouter à types
			// add link à basicfeatures
			featuresByType.get(t1).getLeft().add(featToAdd);

			// A repeated name replaces the earlier feature here, while both stay in the type
			// lists.
			featuresByName.put(name, featToAdd);
		}
		if(n==2)
		{
			// split arguments
			String typeArg1 = firstArg;
			// The first character of the output type token is dropped.
			String typeArg2= secondArg.substring(1);
			// typeArg 1
			Type t1 = types.get(typeArg1);
			if(!(featuresByType.containsKey(t1)))
			{
				ArrayList<LinkFeature> a1 = new ArrayList<>();
				ArrayList<SimpleFeature> a2 = new ArrayList<>();
				featuresByType.put(t1, new Couple<>(a1,a2));
			}
			Type t2 = types.get(typeArg2);

			// créer la feature
			SimpleFeature featToAdd = new SimpleFeature(name,t1 ,t2);

			// ajouter à types
			// add attribute

			featuresByType.get(t1).getRight().add(featToAdd);

			featuresByName.put(name, featToAdd);
		}

	}



	/**
	 * Définit l'attribut ayant pour nom name comme classe et remplit les instances.
	 * @param nameFeature nom de l'attribut
	 */
	@Override
	public void setClassInstances(String nameFeature)
	{
		// The named feature must be an attribute that received data, or the cast or lookup fails.
		// Each call adds the instances again.
		BasicFeature bf = featuresByName.get(nameFeature);
		classFeature = bf;


		// ajouter les instances
		CatalogAttributes classEntries = catalogAttributes.get((SimpleFeature) bf);
		for (Map.Entry<Value, Value> ent: classEntries.getAllEntries().entrySet())
		{
			instances.add(new Instance(ent.getKey(), ent.getValue()));
		}

		// retirer la feature classe des features de son type
		featuresByType.get(classFeature.getTypeIn()).getRight().remove(classFeature);

	}

	/**
	 * Indique les types numériques à partir de la liste fournie.
	 * @param numericTypes noms des types numériques.
	 */
	public void setNumericTypes(ArrayList<String> numericTypes)
	{
		// modifier
		for(int i=0; i<numericTypes.size(); i++)
			for(Type t : types.values())
				if(numericTypes.get(i).equals(t.getName()))
				{
					t.setKind(1);
					break;
				}
	}





	/**
	 * Ajoute une entrée à une colonne/fonction du catalogue
	 * @param featureEntry feature correspondant
	 * @param in valeur de l'identifiant
	 * @param out valeur de l'attribut
	 */
	public void insert(BasicFeature featureEntry, Value in, Value out)
	{

		// vérifier le type (si link ou feat simple).
		if(featureEntry.isLink())
		{
			LinkFeature lf = (LinkFeature) featureEntry;
			// si la liste n'existe pas, la créer
			if(!(catalogLinks.containsKey(lf)))
				catalogLinks.put(lf, new CatalogLinks(lf));
			// ajouter le pair aux liens
			catalogLinks.get(lf).insert(in, out);
		}
		else
		{
			SimpleFeature sf = (SimpleFeature) featureEntry;
			// si la liste n'existe pas, la créer
			if(!(catalogAttributes.containsKey(sf)))
				catalogAttributes.put(sf, new CatalogAttributes(sf));
			// ajouter les attributs
			catalogAttributes.get(sf).insert(in, out);
		}

	}







	/**
	 * Renvoie les éléments reliés à id à partir du lien lf.
	 * Diffère selon le mode coupled et les permutations en cours.
	 * @param lf lien à emprunter
	 * @param id identifiant source
	 * @return liste d'identifiants obtenues sur la destination
	 */
	@Override
	public ArrayList<Value> getLinkedElements(LinkFeature lf, Value id)
	{
		if(coupled)
		{
			// In coupled mode the permuted link is read only for the aggregation being permuted.
			// The condition sets must also match: both empty, or the current one containing every
			// permuted feature.
			boolean permute = (complAggToPermute!= null) && (usingAgg!=null) && complAggToPermute.equals(usingAgg) &&
					( (complAggFeaturesCond.isEmpty() && usingFeaturesCond.isEmpty()) ||
							(!complAggFeaturesCond.isEmpty() && !usingFeaturesCond.isEmpty() && usingFeaturesCond.containsAll(complAggFeaturesCond)) );
			if(permute)
				return catalogLinks.get(lf).getEntriesPermuted(id);
			else
				return catalogLinks.get(lf).getEntries(id);

		}
		else
		{
			// Outside coupled mode matching the aggregation is enough.
			boolean permuteAggBase = (complAggToPermute!= null) && (usingAgg!=null) && complAggToPermute.equals(usingAgg);
			if(permuteAggBase)
				return catalogLinks.get(lf).getEntriesPermuted(id);
			else
				return catalogLinks.get(lf).getEntries(id);
		}

	}

	/**
	 * Retourne la valeur correspondant à l'attribut sf pour l'identifiant id.
	 * Diffère selon le mode coupled et les permutations en cours.
	 * @param sf attribut dont on veut lire sa colonne
	 * @param id identifiant correspondant
	 * @return valeur de la colonne pour l'identifiant
	 */
	@Override
	public Value getAttributeValue(SimpleFeature sf, Value id)
	{
		if (coupled)
		{
			// && binds tighter than ||, so the main-feature test stands alone. A feature permuted
			// by permuteFeatures without a link is read permuted whatever the aggregation state.
			boolean permute = ((complAggToPermute != null) && (usingAgg != null) && (complAggToPermute.equals(usingAgg)) &&
					( (complAggFeaturesCond.isEmpty() && usingFeaturesCond.isEmpty()) ||
							(!complAggFeaturesCond.isEmpty() && !usingFeaturesCond.isEmpty() && usingFeaturesCond.containsAll(complAggFeaturesCond)) ) ||
					( (mainFeatToPermute!=null) && (mainFeatToPermute.equals((SingleValueFeature)sf)) ));

			if(permute)
				return catalogAttributes.get(sf).getValuePermuted(id);
			else
				return catalogAttributes.get(sf).getValue(id);


		}
		else
		{
			// Outside coupled mode the aggregation is ignored for attributes. Only the condition
			// sets, or the main permuted feature, select the permuted column.
			boolean permuteCondition = ((complAggFeaturesCond!= null) && (usingFeaturesCond!=null) &&
					 ((complAggFeaturesCond.isEmpty() && usingFeaturesCond.isEmpty()) ||
							(!complAggFeaturesCond.isEmpty() && !usingFeaturesCond.isEmpty() && usingFeaturesCond.containsAll(complAggFeaturesCond))) ||
					( (mainFeatToPermute!=null) && (mainFeatToPermute.equals((SingleValueFeature)sf)) ));
			if(permuteCondition)
				return catalogAttributes.get(sf).getValuePermuted(id);
			else
				return catalogAttributes.get(sf).getValue(id);
		}
	}





	@Override
	public BasicFeature getClassFeature() { return classFeature; }


	/**
	 * t must be the input type of some feature or the output type of a link; any other type has no
	 * entry.
	 */
	@Override
	public ArrayList<SimpleFeature> getSimpleFeatures(Type t)
	{
		return featuresByType.get(t).getRight();
	}



	@Override
	public ArrayList<SimpleFeature> getSimpleFeatures() { return new ArrayList<>(catalogAttributes.keySet()); }

	@Override
	public ArrayList<LinkFeature> getLinkFeatures(Type t)
	{
		return featuresByType.get(t).getLeft();
	}


	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		return sb.toString();
	}


	public ArrayList<AggregateFunction<?>> getFunctions() {
		return functions;
	}

	public void setFunctions(ArrayList<AggregateFunction<?>> functions) {
		this.functions = functions;
	}


	/**
	 * Insert in catalog
	 * @param id valeur de l'identifiant
	 * @param feat nom de la feature
	 * @param val valeur de la feature
	 */
	public void insert(String id, String feat, String val)
	{
		BasicFeature bf = featuresByName.get(feat);
		if (bf != null)
		{
			// PREMIERE COLONNE
			// créer la valeur (first argument)
			String arg1 = id;
			Value rv1 = null;
			if (bf.getTypeIn().getKind() == 0)
				rv1 = new Value(arg1);
			else if (bf.getTypeIn().getKind() == 1)
				rv1 = new Value(Double.valueOf(arg1));
			// vérifier si le type contient la nouvelle valeur, sinon rajouter.
			if (!(bf.getTypeIn().getValues().contains(rv1)))
				bf.getTypeIn().getValues().add(rv1);


			// DEUXIEME COLONNE
			// deuxième argument
			String arg2 = val;
			Value rv2 = null;
			if (bf.getTypeOut().getKind() == 0)
				rv2 = new Value(arg2);
			else if (bf.getTypeOut().getKind() == 1)
				rv2 = new Value(Double.valueOf(arg2));
			if (!(bf.getTypeOut().getValues().contains(rv2)))
				bf.getTypeOut().getValues().add(rv2);

			// inserer la ligne (type instancie) dans la map correspondante.
			insert(bf, rv1, rv2);

		}
	}


	@Override
	public Catalog clone()
	{
		CatalogFile res = new CatalogFile();
		// HashMap copy constructors are shallow, so types, features and the Couple lists inside
		// featuresByType are shared with the source. A later setClassInstances on either catalog
		// removes the class feature from both. The Instances object is shared as well.
		res.setupSchema(types, featuresByType, featuresByName, functions, instances);
		// Each data table is replaced by its clone(), so permuting the copy leaves the source
		// tables as they are. Permutation state fields are not carried over by this method.
		res.setupContent(catalogLinks, catalogAttributes);
		res.setClassInstances(classFeature, instances);
		return res;
	}

	private void setupContent(HashMap<LinkFeature, CatalogLinks> catalogLinks2,
			HashMap<SimpleFeature, CatalogAttributes> catalogAttributes2)
	{
		// ajout plus deep de catalogLinks et attributes
		for (Map.Entry<LinkFeature, CatalogLinks> ent: catalogLinks2.entrySet())
			catalogLinks.put(ent.getKey(), ent.getValue().clone());
		for (Map.Entry<SimpleFeature, CatalogAttributes> ent: catalogAttributes2.entrySet())
			catalogAttributes.put(ent.getKey(), ent.getValue().clone());
	}

	private void setupSchema(HashMap<String, Type> types2,
			HashMap<Type, Couple<ArrayList<LinkFeature>, ArrayList<SimpleFeature>>> featuresByType2,
			HashMap<String, BasicFeature> featuresByName2, ArrayList<AggregateFunction<?>> functions2, Instances insts)
	{
		this.types = new HashMap<>(types2);
		this.functions = functions2 == null ? null : new ArrayList<>(functions2);
		this.featuresByType = new HashMap<>(featuresByType2);
		this.featuresByName = new HashMap<>(featuresByName2);
		this.instances = insts;
	}

	@Override
	public void permute(Instances insts, AggregateBase agg, HashSet<SimpleFeature> set)
	{
		// permuter les attributes
		// getSecIds correspondants (toutes les ids des entrées étaient considérées)
		ArrayList<Value> sidsToPerm =  new ArrayList<>(insts.stream()
				.map(inst -> inst.getId())
				.flatMap(id -> agg.getLink().getLinkedElements(id, this).stream())
				.collect(Collectors.toList()));
		// permuter dans les attributs
		for (SimpleFeature sf: set)
		{
			catalogAttributes.get(sf).permute(sidsToPerm);
		}

		// permuter le link idem
		ArrayList<Value> idsToPerm =  new ArrayList<>(insts.stream()
				.map(inst -> inst.getId())
				.collect(Collectors.toList()));
		// permuter dans les links
		catalogLinks.get(agg.getLink()).permute(idsToPerm);

		// fixer les permutations
		complAggToPermute = agg;
		complAggFeaturesCond = set;

	}


	/*
    Permute uniquement les données du lien de l'agrégation.
     */
	@Override
	public void permuteBlocks(Instances insts, AggregateBase agg)
	{
		// permuter le link idem
		ArrayList<Value> idsToPerm =  new ArrayList<>(insts.stream()
				.map(inst -> inst.getId())
				.collect(Collectors.toList()));
		// permuter dans les links
		catalogLinks.get(agg.getLink()).permute(idsToPerm);

		// fixer les permutations
		complAggToPermute = agg;
	}

	/*
    Permute blockwise les données hors lien de la table.
     */
	@Override
	public void permuteFeaturesInBlock(Instances insts, HashSet<SimpleFeature> sfs)
	{
		// permuter les attributes : on reprend les instances, on récupère celles connectés, et on permute les éléments pointés.
		ArrayList<ArrayList<Value>> idsToPerm = new ArrayList<>(insts.stream()
				.map(inst -> inst.getId()) // obtenir l'ensemble des instances
				.map(id -> complAggToPermute.getLink().getLinkedElements(id, this) ) // récupérer les ids des feuilles
				.collect(Collectors.toList()));

		// permuter dans les éléments présents dans les features
		for (SimpleFeature sf: sfs)
			for (ArrayList<Value> vals: idsToPerm)
				catalogAttributes.get(sf).permute(vals);

		// fixer la bonne feature à permuter, au passage
		complAggFeaturesCond = sfs;
	}

	/*
	 Permute les valeurs des features, en reprenant les ID de la table principale
	 (ou de la table connectée au lien)
	 */
	@Override
	public void permuteFeatures(Instances insts, LinkFeature lf, HashSet<SimpleFeature> sfs)
	{
		// cas sans lien
		if (lf == null)
		{
			ArrayList<Value> secIds =  new ArrayList<>(insts.stream()
					.map(inst -> inst.getId())
					.collect(Collectors.toList()));
			// Only the last feature in HashSet iteration order stays in mainFeatToPermute. The
			// others are reached through complAggFeaturesCond.
			for (SimpleFeature sf: sfs)
			{
				catalogAttributes.get(sf).permute(secIds);
				mainFeatToPermute = sf;
			}
		}
		else
		{
			// cas d'un autre lien
			ArrayList<Value> secIds =  new ArrayList<>(insts.stream()
					.map(inst -> inst.getId())
					.flatMap(id -> lf.getLinkedElements(id, this).stream())
					.collect(Collectors.toList()));
			for (SimpleFeature sf: sfs)
			{
				catalogAttributes.get(sf).permute(secIds);
			}


		}

		// fixer la bonne feature à permuter, au passage à la fin
		complAggFeaturesCond = sfs;
	}

	/**
	 * Efface les permutations
	 */
	@Override
	public void clearPermutations()
	{
		// Each field may be unset depending on which permute method ran. Clearing twice is
		// harmless.
		if(complAggToPermute != null)
			catalogLinks.get(complAggToPermute.getLink()).clearPermutation();
		if(complAggFeaturesCond != null)
		{
			for (SimpleFeature sf : complAggFeaturesCond)
				catalogAttributes.get(sf).clearPermutation();
		}
		if(mainFeatToPermute != null)
		{
			catalogAttributes.get(mainFeatToPermute).clearPermutation();
		}

		// With all three null, getLinkedElements and getAttributeValue read plain entries again,
		// except that getAttributeValue outside coupled mode dereferences the condition sets only
		// after checking them for null.
		complAggToPermute = null;
		complAggFeaturesCond = null;
		mainFeatToPermute = null;
	}

	/*
      Permute le lien de l'agrégation et fixe les features conditionnées.
     */
	@Override
	public void permuteBlockwise(Instances insts, AggregateBase agg, HashSet<SimpleFeature> sfs)
	{
		// permuter le lien idem
		ArrayList<Value> idsToPerm =  new ArrayList<>(insts.stream()
				.map(inst -> inst.getId())
				.collect(Collectors.toList()));
		// permuter dans les links
		catalogLinks.get(agg.getLink()).permute(idsToPerm);

		// fixer les permutations
		complAggToPermute = agg;
		complAggFeaturesCond = sfs;
	}

	/**
	 * Retourne le min et le max de la colonne de l'attribut sf
	 * @param sf attribut à lire
	 */
	@Override
	public double[] getAttributeRange(SimpleFeature sf)
	{
		// Returns {min, max}.
		return new double[]{catalogAttributes.get(sf).getMin(), catalogAttributes.get(sf).getMax()};
	}




	/**
	 * Initialise les shifts des attributs atteignables depuis les instances.
	 */
	@Override
	public void initShifts(Instances insts, Catalog cat)
	{
		// classFeature must be set. The walk starts from its input type with the instance ids.
		Type type = classFeature.getTypeIn();
		ArrayList<Value> vals = new ArrayList<>(insts.stream()
				.map(inst -> inst.getId())
				.collect(Collectors.toList()));
		initRec(type, vals, cat);
	}
	/**
	 * Lance la procédure d'initialisation en parcourant les relations
	 * @param vals liste des identifiants
	 */
	public void initRec(Type type, ArrayList<Value> vals, Catalog cat)
	{
		// Types with no features end the walk. No type is marked visited, so the links reachable
		// from the start type must not form a cycle. An empty id list is still passed down.
		Couple<ArrayList<LinkFeature>, ArrayList<SimpleFeature>> feats = featuresByType.get(type);
		// si le type a des features, applique les init puis suit les liens
		if(feats != null)
		{
			for (SimpleFeature sf: feats.getRight())
				sf.initShifts(vals, cat);
			for(LinkFeature lf : feats.getLeft())
			{
				// getLinkedElements applies any current permutation, so shifts follow the permuted
				// links.
				ArrayList<Value> nextVals = new ArrayList<>(vals.stream()
						.flatMap(v -> getLinkedElements(lf, v).stream())
						.collect(Collectors.toList()));
				initRec(lf.getTypeOut(), nextVals, cat);
			}
		}
	}
	/**
	 * Applique les shifts
	 */
	@Override
	public void deployShifts(Instances insts, Catalog cat)
	{
		Type type = classFeature.getTypeIn();
		ArrayList<Value> vals = new ArrayList<>(insts.stream()
				.map(inst -> inst.getId())
				.collect(Collectors.toList()));
		deployRec(type, vals, cat);
	}
	/**
	 * Applique les shifts en parcourant les relations
	 * @param vals liste des identifiants
	 */
	public void deployRec(Type type, ArrayList<Value> vals, Catalog cat)
	{
		// si le type a des features, applique les shifts puis suit les liens
		Couple<ArrayList<LinkFeature>, ArrayList<SimpleFeature>> feats = featuresByType.get(type);
		if(feats != null)
		{
			for (SimpleFeature sf: feats.getRight())
				sf.deployShifts(vals, cat);
			for(LinkFeature lf : feats.getLeft())
			{
				ArrayList<Value> nextVals = new ArrayList<>(vals.stream()
						.flatMap(v -> getLinkedElements(lf, v).stream())
						.collect(Collectors.toList()));
				deployRec(lf.getTypeOut(), nextVals, cat);
			}
		}
	}
}
