/*
 * Writes an Ant build file named after the project into the project path, made of a property
 * block, a classpath, and targets that launch proper.app.CARDINALIZER and then proper.app.Export
 * in forked JVMs. Connection settings, database, project name and the table, field and output
 * names for both programs are read from Tester's static getters at call time. They pass through
 * escapeXml before landing in attribute values, while the surrounding markup and the remaining
 * properties are fixed text. An IOException is reported on the console.
 */
package proper.tester.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import proper.tester.Tester;
import proper.tester.database.DatabaseConfig;

public class XMLFileGenerator {
    /**
     * Stays null until the first getInstance call creates the shared instance.
     */
    private static XMLFileGenerator instance = null;

    private XMLFileGenerator()	{}

    /**
     * Singleton method for XMLFileGenerator.
     * Repeated calls to this method will always return same instance of XMLFileGenerator.
     */
    public static XMLFileGenerator getInstance()	{
        if(instance == null)
            instance = new XMLFileGenerator();
        return instance;
    }

    // Échappement des valeurs insérées dans les attributs XML
    private static String escapeXml(Object value){
        // Ampersands are replaced first so the entities added by later replacements are not
        // escaped again: "a<b&c" becomes "a<b&amp;c" and then "a&lt;b&amp;c". String.valueOf turns
        // a null value into the text "null" rather than failing.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Each call rebuilds the whole file in overwrite mode, so Tester's project, server, user,
     * export and cardinalizer settings must be set before calling.
     */
    public void exportFile(){
        // Création du nom du fichier + lien
        String filename = Tester.getProjectPath()+Tester.getProjectName()+".xml";

        File file = new File(filename);

        //Ouverture et écriture dans un Buffer
        try (BufferedWriter output = new BufferedWriter(new FileWriter(filename,false))) {

            //////////////// Construction de la première partie du buffer ////////////////////
            // Déclaration du fichier XML
            output.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");

            //Déclaration du projet
            output.write("<project name=\"WEKA Proper\" default=\"all\" basedir=\".\">\n");
            // The save time comes from Date.toString in the JVM's default time zone, so two
            // exports with the same settings still differ in this line.
            output.write("\t<!-- last saved: ["+new Date().toString()+"]  -->\n\n");

            //Déclaration property for accessing the environment variables
            output.write("\t<!-- for accessing the environment variables -->\n");
            // Exposes environment variables as ${env.NAME}; the classpath below relies on it for
            // ${env.ANT_HOME}.
            output.write("\t<property environment=\"env\"/>\n");

            //Déclaration des diférentes propriétés et de leurs fonctions
            output.write("\t<!-- Version of Proper WEKA -->\n");
            output.write("\t<property name=\"version\" value=\"Proper_0.2.1\"/>\n");
            output.write("\t<!-- Properties -->\n");
            // Ant resolves ${user.dir} when the build runs, so output, datasets and dist are
            // relative to the directory Ant is launched from, not to where this file is saved.
            output.write("\t<property name=\"proper-dir\" value=\"${user.dir}\"/>\n");
            output.write("\t<property name=\"driver\" value=\""+escapeXml(DatabaseConfig.getDriver(Tester.getServerType()))+"\"/>\n");
            // The URL is built with the server type's default port, not a configured one; the
            // database name travels separately in the database property and the -database
            // argument.
            output.write("\t<property name=\"url\" value=\""+escapeXml(DatabaseConfig.buildURL(Tester.getServerType(), Tester.getServerHost(), DatabaseConfig.getDefaultPort(Tester.getServerType()), ""))+"\"/>\n");
            output.write("\t<property name=\"user\" value=\""+escapeXml(Tester.getUserLogin())+"\"/>\n");
            output.write("\t<property name=\"password\" value=\""+escapeXml(Tester.getUserPassword())+"\"/>\n");
            // %ROWS% is written literally and not substituted here; both Java programs receive the
            // whole string through -sql_limit.
            output.write("\t<property name=\"sql_limit\" value=\"LIMIT %ROWS%\"/>\n");
            output.write("\t<property name=\"database\" value=\""+escapeXml(Tester.getDataBaseName())+"\"/>\n");
            // The output directory is tmp/<project name> under proper-dir; the init target creates
            // it, and the Export target writes its result file into it.
            output.write("\t<property name=\"output\" value=\"${proper-dir}/tmp/"+escapeXml(Tester.getProjectName())+"\"/>\n");
            output.write("\t<property name=\"datasets\" value=\"${proper-dir}/datasets\"/>\n");
            output.write("\t<property name=\"dist\" value=\"${proper-dir}/dist\"/>\n");
            output.write("\t<property name=\"verbose\" value=\"\"/>\n");
            output.write("\t<property name=\"log\" value=\"\"/>\n");
            output.write("\t<property name=\"append_log\" value=\"no\"/>\n");
            output.write("\t<property name=\"classifier\" value=\"weka.classifiers.trees.J48\"/>\n");
            output.write("\t<property name=\"additional\" value=\"\"/>\n");
            output.write("\t<property name=\"classifier-numerical\" value=\"weka.classifiers.trees.M5P\"/>\n");
            output.write("\t<property name=\"additional-numerical\" value=\"\"/>\n");
            output.write("\t<property name=\"milk-classifier\" value=\"milk.classifiers.MIWrapper\"/>\n");
            output.write("\t<property name=\"milk-additional\" value=\"=W ${classifier}\"/>\n");
            output.write("\t<property name=\"milk-classifier-numerical\" value=\"milk.classifiers.MIWrapper\"/>\n");
            output.write("\t<property name=\"nominal-filter\" value=\"weka.filters.unsupervised.attribute.NominalToBinary\"/>\n");
            output.write("\t<property name=\"nominal-filter-additional\" value=\"=R first,last -V -A\"/>\n");
            output.write("\t<property name=\"join\" value=\"leftouter\"/>\n");
            output.write("\t<property name=\"memory\" value=\"800m\"/>\n");
            output.write("\t<property name=\"project-name\" value=\""+escapeXml(Tester.getProjectName())+"\"/>\n");
            // Comma-separated name patterns handed to CARDINALIZER by -exclude_tables;
            // exclude_fields below goes only to Export.
            output.write("\t<property name=\"exclude_tables\" value=\"_flat,_relaggs,_remilk,_cardinalized,_recursed,_joined,_keys,_file*,_identifier_\"/>\n");
            output.write("\t<property name=\"exclude_fields\" value=\"*_id_*,*_id*,id1,idstr*,id\"/>\n");


            // Construction du Classpath
            output.write("\t<!-- Classpath -->\n");
            // Both java tasks use this path through refid; it also picks up every jar found in
            // ${dist} when Ant runs.
            output.write("\t<path id=\"project.class.path\">\n");
            output.write("\t\t<pathelement location=\"${env.ANT_HOME}/lib\"/>\n");
            output.write("\t\t<pathelement location=\".\"/>\n");
            output.write("\t\t<fileset dir=\"${dist}\">\n");
            output.write("\t\t\t<include name=\"*.jar\"/>\n");
            output.write("\t\t</fileset>\n");
            output.write("\t</path>\n");

            //Construction de la target All/ Init
            output.write("\t<!-- default target -->\n");
            // Ant runs the depends list in order, so init creates ${output} before the
            // cardinalization steps run.
            output.write("\t<target name=\"all\" depends=\"init, cardinalization\"/>\n");
            output.write("\t<!-- creates the output directory -->\n");
            output.write("\t<target name=\"init\">\n");
            output.write("\t<mkdir dir=\"${output}\"/>\n");
            output.write("\t</target>\n");

            //Construction de la target cardinalization
            output.write("\t<target name=\"cardinalization\" depends=\"cardinalization/proper, cardinalization/export (class.)\"/>\n");
            output.write("\t<target name=\"cardinalization/export (class.)\">\n");
            // Ant applies maxmemory only when the task forks, which is why fork is "yes".
            output.write("\t\t<java classname=\"proper.app.Export\" fork=\"yes\" maxmemory=\"${memory}\">\n");
            output.write("\t\t\t<classpath refid=\"project.class.path\"/>\n");
            output.write("\t\t\t<arg value=\"-verbose\"/>\n");
            output.write("\t\t\t<arg value=\"${verbose}\"/>\n");
            output.write("\t\t\t<arg value=\"-url\"/>\n");
            output.write("\t\t\t<arg value=\"${url}\"/>\n");
            output.write("\t\t\t<arg value=\"-user\"/>\n");
            output.write("\t\t\t<arg value=\"${user}\"/>\n");
            output.write("\t\t\t<arg value=\"-password\"/>\n");
            output.write("\t\t\t<arg value=\"${password}\"/>\n");
            output.write("\t\t\t<arg value=\"-driver\"/>\n");
            output.write("\t\t\t<arg value=\"${driver}\"/>\n");
            output.write("\t\t\t<arg value=\"-sql_limit\"/>\n");
            output.write("\t\t\t<arg value=\"${sql_limit}\"/>\n");
            output.write("\t\t\t<arg value=\"-verbose\"/>\n");
            output.write("\t\t\t<arg value=\"${verbose}\"/>\n");
            output.write("\t\t\t<arg value=\"-database\"/>\n");
            output.write("\t\t\t<arg value=\"${database}\"/>\n");
            output.write("\t\t\t<arg value=\"-table\"/>\n");
            // Table and field names come from Tester's export settings, escaped like every other
            // inserted value.
            output.write("\t\t\t<arg value=\""+escapeXml(Tester.getExportTableName())+"\"/>\n");
            output.write("\t\t\t<arg value=\"-field\"/>\n");
            output.write("\t\t\t<arg value=\""+escapeXml(Tester.getExportFieldName())+"\"/>\n");
            output.write("\t\t\t<arg value=\"-exclude_fields\"/>\n");
            output.write("\t\t\t<arg value=\"${exclude_fields}\"/>\n");
            output.write("\t\t\t<arg value=\"-order\"/>\n");
            output.write("\t\t\t<arg value=\"yes\"/>\n");
            output.write("\t\t\t<arg value=\"-output\"/>\n");
            // The file name is the project name, a dash, then the export file name: project "demo"
            // with export file "out.arff" gives ${output}/demo-out.arff.
            output.write("\t\t\t<arg value=\"${output}/${project-name}-"+escapeXml(Tester.getExportOutputFile())+"\"/>\n");
            output.write("\t\t\t<arg value=\"-type\"/>\n");
            output.write("\t\t\t<arg value=\"classified\"/>\n");
            output.write("\t\t</java>\n");
            output.write("\t</target>\n");

            //Construction de la target Proper Application
            output.write("\t<target name=\"cardinalization/proper\">\n");
            output.write("\t\t<java classname=\"proper.app.CARDINALIZER\" fork=\"yes\" maxmemory=\"${memory}\">\n");
            output.write("\t\t\t<classpath refid=\"project.class.path\"/>\n");
            output.write("\t\t\t<arg value=\"-verbose\"/>\n");
            output.write("\t\t\t<arg value=\"${verbose}\"/>\n");
            output.write("\t\t\t<arg value=\"-url\"/>\n");
            output.write("\t\t\t<arg value=\"${url}\"/>\n");
            output.write("\t\t\t<arg value=\"-user\"/>\n");
            output.write("\t\t\t<arg value=\"${user}\"/>\n");
            output.write("\t\t\t<arg value=\"-password\"/>\n");
            output.write("\t\t\t<arg value=\"${password}\"/>\n");
            output.write("\t\t\t<arg value=\"-driver\"/>\n");
            output.write("\t\t\t<arg value=\"${driver}\"/>\n");
            output.write("\t\t\t<arg value=\"-sql_limit\"/>\n");
            output.write("\t\t\t<arg value=\"${sql_limit}\"/>\n");
            output.write("\t\t\t<arg value=\"-verbose\"/>\n");
            output.write("\t\t\t<arg value=\"${verbose}\"/>\n");
            output.write("\t\t\t<arg value=\"-database\"/>\n");
            output.write("\t\t\t<arg value=\"${database}\"/>\n");
            output.write("\t\t\t<arg value=\"-table\"/>\n");
            output.write("\t\t\t<arg value=\""+escapeXml(Tester.getProperTableName())+"\"/>\n");
            output.write("\t\t\t<arg value=\"-field\"/>\n");
            output.write("\t\t\t<arg value=\""+escapeXml(Tester.getProperFieldName())+"\"/>\n");
            output.write("\t\t\t<arg value=\"-result_table\"/>\n");
            // The result table name comes from Tester's cardinalizer settings.
            output.write("\t\t\t<arg value=\""+escapeXml(Tester.getProperResultTableName())+"\"/>\n");
            output.write("\t\t\t<arg value=\"-exclude_tables\"/>\n");
            output.write("\t\t\t<arg value=\"${exclude_tables}\"/>\n");
            output.write("\t\t\t<arg value=\"-join\"/>\n");
            // The join mode is a literal here, so editing the join property above does not change
            // what CARDINALIZER receives.
            output.write("\t\t\t<arg value=\"leftouter\"/>\n");
            output.write("\t\t\t<arg value=\"-max_depth\"/>\n");
            output.write("\t\t\t<arg value=\"=1\"/>\n");
            // -any_index is a bare flag with no value argument after it.
            output.write("\t\t\t<arg value=\"-any_index\"/>\n");
            output.write("\t\t</java>\n");
            output.write("\t</target>\n");

            //Fin du fichier
            output.write("</project>");

            output.flush();
            output.close();

            // Confirmation de la création du ficher XML
            System.out.println("File XML : " + filename + " created !");

        } catch(IOException ioe) {
            // The file may be empty or hold only part of the document at this point; the error
            // goes to the console and is not rethrown, so callers cannot tell the export failed.
            System.out.print("Erreur : ");
            ioe.printStackTrace();
        }

    }

}
