/*
 * Runs GenerateMojo against a temporary project tree and checks the rendered pages, the copied
 * assets and a template taken from a jar dependency. mojo() builds a fresh plugin with project
 * Demo 1.2, an owner property and folder paths routed through target/... It also sets a local
 * repository meant to hold org.example:tpl:1.0. The write, read and file helpers resolve paths
 * under the temporary root.
 */
package li.rudin.webdoc.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.maven.artifact.repository.MavenArtifactRepository;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.project.MavenProject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenerateMojoTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rendersContentThroughTemplateFolder() throws Exception {
        // project.name and project.version are filled in from the project. site.css checks that
        // assets under the template folder are copied.
        write("src/webdoc/template/template.html", "<i>${project.name} ${project.version}</i>${content}");
        write("src/webdoc/template/css/site.css", "body{}");
        write("src/webdoc/content/index.md", "# Hi ${greeting} ${owner}");
        write("src/webdoc/content/sub/page.md", "v${project.version}");
        GenerateMojo mojo = mojo();
        mojo.variables = new HashMap<String, String>();
        mojo.variables.put("greeting", "all");
        // The expected Rudin below shows the project property owner winning over this configured
        // value.
        mojo.variables.put("owner", "overwritten");
        mojo.execute();
        // ${greeting}, written in the Markdown, is replaced, so variables reach content as well as
        // the layout.
        assertEquals("<i>Demo 1.2</i><h1>Hi all Rudin</h1>\n", read("target/webdoc/index.html"));
        assertEquals("<i>Demo 1.2</i><p>v1.2</p>\n", read("target/webdoc/sub/page.html"));
        assertEquals("body{}", read("target/webdoc/css/site.css"));
        // The layout itself never reaches the output.
        assertFalse(file("target/webdoc/template.html").exists());
    }

    @Test
    public void rendersThroughTemplateArtifact() throws Exception {
        write("src/webdoc/content/index.md", "text");
        // Only the jar supplies template.html here, since src/webdoc/template is never created.
        jar("template.html");
        GenerateMojo mojo = mojo();
        mojo.templateArtifact = "org.example:tpl";
        mojo.execute();
        assertEquals("<b>Demo</b><p>text</p>\n", read("target/webdoc/index.html"));
        // The test expects no MANIFEST.MF from the jar under target/webdoc-template.
        assertFalse(file("target/webdoc-template/META-INF/MANIFEST.MF").exists());
    }

    @Test
    public void refusesWrongTemplateArtifacts() throws Exception {
        // In order, the cases are a coordinate with a version, a coordinate with no matching
        // dependency, and a matching dependency whose jar is not yet in the repository.
        assertFails("org.example:tpl:1.0", "template artifact must contain a single :");
        assertFails("org.example:other", "template artifact not found: org.example:other");
        assertFails("org.example:tpl", "template jar not found: ");
        // The jar now holds an entry whose name climbs out of the extraction folder. It must be
        // refused, and nothing may be written at target/x.
        jar("../x");
        assertFails("org.example:tpl", "Zip entry outside target directory: ../x");
        assertFalse(file("target/x").exists());
    }

    private void assertFails(String templateArtifact, String message) throws Exception {
        GenerateMojo mojo = mojo();
        mojo.templateArtifact = templateArtifact;
        try {
            mojo.execute();
            fail(templateArtifact);
        } catch(MojoExecutionException e) {
            // Only the cause's message is checked, by prefix, so the jar path after "template jar
            // not found: " may vary.
            assertTrue(e.getCause().getMessage(), e.getCause().getMessage().startsWith(message));
        }
    }

    /** Maven's defaults go through target/.., which does not exist yet. */
    private GenerateMojo mojo() {
        String root = tmp.getRoot().getPath();
        GenerateMojo mojo = new GenerateMojo();
        mojo.project = new MavenProject();
        mojo.project.setName("Demo");
        mojo.project.setVersion("1.2");
        mojo.project.getProperties().setProperty("owner", "Rudin");
        mojo.project.getBuild().setDirectory(root + "/target");
        mojo.templateDir = root + "/target/../src/webdoc/template";
        mojo.contentDir = root + "/target/../src/webdoc/content";
        mojo.outputDir = root + "/target/webdoc";
        // Points the repository at repo under the temporary root, where jar() lays out
        // org/example/tpl/1.0.
        mojo.localRepository = new MavenArtifactRepository("local", file("repo").toURI().toString(), null, null, null);
        Dependency dependency = new Dependency();
        dependency.setGroupId("org.example");
        dependency.setArtifactId("tpl");
        dependency.setVersion("1.0");
        // templateArtifact org.example:tpl is expected to match this dependency, whose version
        // fixes the jar path.
        mojo.dependencies = new ArrayList<Dependency>();
        mojo.dependencies.add(dependency);
        return mojo;
    }

    /** The jar of org.example:tpl:1.0 in the local repository. */
    private void jar(String template) throws IOException {
        File jar = file("repo/org/example/tpl/1.0/tpl-1.0.jar");
        jar.getParentFile().mkdirs();
        // putNextEntry closes the previous entry, so the directory entry and the manifest stay
        // empty and only the named entry gets the template text.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
        zip.putNextEntry(new ZipEntry("META-INF/"));
        zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
        zip.putNextEntry(new ZipEntry(template));
        zip.write("<b>${project.name}</b>${content}".getBytes("UTF-8"));
        zip.close();
    }

    private void write(String path, String text) throws IOException {
        file(path).getParentFile().mkdirs();
        Files.write(file(path).toPath(), text.getBytes("UTF-8"));
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), "UTF-8");
    }

    private File file(String path) {
        return new File(tmp.getRoot(), path);
    }
}
