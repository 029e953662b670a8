/*
 * Maven goal that renders webdoc content through a template into an output directory. When
 * templateArtifact is set, it finds the matching project dependency, builds that jar's path in the
 * local repository and extracts it under the build directory, and the extracted folder replaces
 * templateDir. It then creates a WebdocTransformer, fills its variable map from configuration and
 * project data, and runs the transform. Each source/target pair is logged through callback, and
 * any failure is wrapped in a MojoExecutionException.
 */
package li.rudin.webdoc.plugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import li.rudin.webdoc.core.WebdocTransformer;
import li.rudin.webdoc.core.callback.TransformerCallback;
import li.rudin.webdoc.core.util.StreamUtil;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;

@Mojo(name = "generate")
public class GenerateMojo extends AbstractMojo implements TransformerCallback {

    @Parameter( defaultValue = "${project.build.directory}/../src/webdoc/template" )
    String templateDir;

    /**
     * Expected form is "groupId:artifactId". The version is taken from the matching project
     * dependency.
     */
    @Parameter
    String templateArtifact;

    @Parameter( defaultValue = "${project.build.directory}/../src/webdoc/content" )
    String contentDir;

    @Parameter( defaultValue = "${project.build.directory}/webdoc" )
    String outputDir;

    @Parameter()
    Map<String, String> variables;

    @Component
    MavenProject project;

    @Parameter( defaultValue = "${localRepository}" )
    ArtifactRepository localRepository;

    @Parameter( defaultValue = "${project.dependencies}" )
    List<Dependency> dependencies;

    /**
     * Copies every zip entry into dir, creating directory entries as folders and writing file
     * entries with StreamUtil. Parent folders of a file come only from earlier directory entries.
     */
    private void unzipContents(File zipFile, String dir) throws ZipException,
            IOException {
        Log logger = this.getLog();
        File rootDir = new File(dir);
        String rootPath = rootDir.getCanonicalPath();

        ZipFile zip = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();

            while (entries.hasMoreElements()) {
                ZipEntry element = entries.nextElement();
                File fileDest = new File(rootDir, element.getName());
                String destPath = fileDest.getCanonicalPath();
                // Canonical paths resolve "..", so an entry such as "../x" fails this test and
                // aborts the extraction. The added separator keeps a sibling such as "/out/tpl2"
                // from passing as a prefix match for "/out/tpl".
                if (!destPath.equals(rootPath) && !destPath.startsWith(rootPath + File.separator)) {
                    zip.close();
                    throw new IOException("Zip entry outside target directory: " + element.getName());
                }
                InputStream is = zip.getInputStream(element);
                if (element.isDirectory()) {
                   fileDest.mkdirs();
                } else {
                    // Jar metadata files are not copied into the template. Directory entries under
                    // META-INF are still created, because that branch is checked first.
                    if (element.getName().startsWith("META-INF")) {
                        continue;
                    } else {
                        logger.info("Extracting to: " + fileDest.getAbsolutePath());
                        FileOutputStream fos = new FileOutputStream(fileDest);
                        try {
                            StreamUtil.streamCopy(is, fos);
                        } finally {
                            fos.close();
                            is.close();
                        }
                    }
                }
            }
        } finally {
            zip.close();
        }
    }

    public void execute() throws MojoExecutionException, MojoFailureException {

        Log logger = this.getLog();
        logger.info("Generating Webdoc: " + this.contentDir);

        try {

            if(this.templateArtifact != null) {
                // "a:b:c" splits into three parts and "a" into one, so both are rejected.
                String[] coordinates = this.templateArtifact.split("[:]");
                if(coordinates.length !=2) {
                    throw new IllegalArgumentException("template artifact must contain a single :");
                }

                String searchGroupId = coordinates[0];
                String searchArtifactId = coordinates[1];

                String jarPath = null;
                for(Dependency dep : this.dependencies) {
                    if(dep.getArtifactId().equals(searchArtifactId) && dep.getGroupId().equals(searchGroupId)) {
                        // For "com.example:tpl" at version 1.0 this gives
                        // <basedir>/com/example/tpl/1.0/tpl-1.0.jar. Only the first matching
                        // dependency is used.
                        jarPath = localRepository.getBasedir() + "/"+ searchGroupId.replace(".", "/") + "/"+searchArtifactId+"/" + dep.getVersion()+"/"+searchArtifactId+"-"+dep.getVersion()+".jar";
                        logger.info("template-jar-url: "+jarPath);
                        break;
                    }
                }

                if(jarPath == null) {
                    throw new IllegalArgumentException("template artifact not found: " + this.templateArtifact);
                }

                File zip = new File(jarPath);
                if(!zip.exists()) {
                    throw new FileNotFoundException("template jar not found: " + jarPath);
                }
                // The jar's contents become the template, so a configured templateDir is ignored
                // in this case.
                this.templateDir = this.project.getBuild().getDirectory() + "/webdoc-template";
                unzipContents(zip, this.templateDir);
            }


            WebdocTransformer transformer = new WebdocTransformer(this.templateDir, this.contentDir);

            // Puts happen in a fixed order: configured variables first, then project properties,
            // then project.version and project.name. A later put replaces an earlier value with
            // the same key.
            Map<String, String> vars = transformer.getVariables();
            if(variables != null) {
                vars.putAll(variables);
            }

            //add custom properties
            for(Map.Entry<Object,Object> e : project.getProperties().entrySet()) {
                // Both keys and values are stored as their toString form.
                vars.put(e.getKey().toString(), e.getValue().toString());
            }




            vars.put("project.version",this.project.getVersion());
            vars.put("project.name",this.project.getName());


            // Passing this makes each transformed file reach callback.
            transformer.transform(outputDir, this);

        } catch (Exception e) {
            // Argument and file errors raised above also end up here, so Maven sees every failure
            // as an execution error.
            throw new MojoExecutionException("execute",e);
        }


    }

    @Override
    public void callback(String source, String target) {
        getLog().info(source+" -> "+target);
    }
}
