#!/bin/sh
# Runs the experiment file tmp/<project>/<project>.xml that proper.tester.Tester writes, from the
# current folder (002_proper: the file's paths use ${user.dir}), with the Ant jars in dist/.
# Usage: sh tester.sh <project>
exec java -cp 'dist/*' org.apache.tools.ant.Main -f "tmp/$1/$1.xml" </dev/null 2>&1
