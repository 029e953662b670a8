/*
 * Builds a site in two passes into one output folder. Every file under the template folder is
 * copied as is, except the top-level template.html. Then every content file is copied, or, if it
 * ends in .md, rendered from CommonMark into that layout at ${content}, with the variables applied
 * after. write reports each file to the callback once it is closed. Content is written second, so
 * it replaces a template file with the same relative path.
 */
package li.rudin.webdoc.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import li.rudin.webdoc.core.callback.TransformerCallback;
import li.rudin.webdoc.core.util.StreamUtil;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Renders the content's Markdown pages into template.html, and copies every other file.
 */
public class WebdocTransformer {

    private final File templateDir;
    private final File contentDir;
    /**
     * Keys are matched as ${key}. An entry with a null value leaves its placeholder in the page.
     */
    private final Map<String, String> variables = new HashMap<String, String>();
    private final Parser parser = Parser.builder().build();
    private final HtmlRenderer renderer = HtmlRenderer.builder().build();

    public WebdocTransformer(String templateDir, String contentDir) throws IOException {
        // Canonical files resolve "target/.." even while target/ does not exist yet.
        this.templateDir = new File(templateDir).getCanonicalFile();
        this.contentDir = new File(contentDir).getCanonicalFile();
    }

    /**
     * Returns the live map, so entries put in before transform reach every page.
     */
    public Map<String, String> getVariables() {
        return variables;
    }

    public void transform(String outputDir, TransformerCallback callback) throws IOException {
        File out = new File(outputDir).getCanonicalFile();
        // The layout is read once and reused for every page. If it is missing, this fails before
        // any file is written.
        String layout = new String(read(new File(templateDir, "template.html")), "UTF-8");
        transform(templateDir, "", out, null, callback);
        transform(contentDir, "", out, layout, callback);
    }

    // Walks dir; with a layout it renders Markdown pages, without one it leaves out the layout.
    private void transform(File dir, String path, File out, String layout, TransformerCallback callback) throws IOException {
        for(File file : dir.listFiles()) {
            // name is relative to the walked root with / separators, e.g. sub/page.md, so the
            // template.html check below matches only the top-level file.
            String name = path + file.getName();
            if(file.isDirectory()) {
                transform(file, name + "/", out, layout, callback);
            } else if(layout != null && name.endsWith(".md")) {
                String markdown = new String(read(file), "UTF-8");
                String html = renderer.render(parser.parse(markdown));
                // Content goes in before the variables, so placeholders written in the Markdown,
                // such as ${greeting}, are replaced too.
                String page = layout.replace("${content}", html);
                for(Map.Entry<String, String> e : variables.entrySet()) {
                    // an empty element in the configuration comes as null
                    if(e.getValue() != null) {
                        page = page.replace("${" + e.getKey() + "}", e.getValue());
                    }
                }
                // Drops the three characters of .md, so sub/page.md becomes sub/page.html.
                String target = name.substring(0, name.length() - 3) + ".html";
                write(file, new File(out, target), page.getBytes("UTF-8"), callback);
            } else if(layout != null || !name.equals("template.html")) {
                write(file, new File(out, name), read(file), callback);
            }
        }
    }

    private static byte[] read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try(InputStream in = new FileInputStream(file)) {
            StreamUtil.streamCopy(in, bytes);
        }
        return bytes.toByteArray();
    }

    private static void write(File source, File target, byte[] data, TransformerCallback callback) throws IOException {
        // Creates missing folders such as sub/ under the output before opening the file.
        target.getParentFile().mkdirs();
        try(OutputStream out = new FileOutputStream(target)) {
            out.write(data);
        }
        callback.callback(source.getPath(), target.getPath());
    }
}
