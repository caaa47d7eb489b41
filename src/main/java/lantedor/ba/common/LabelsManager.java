/*
 * Manages translatable label files in a working folder. CheckLabels copies any of seven bundled
 * labels_<language>.xml resources that are not yet there; ReloadLabelsFromFile parses one such
 * file and, by reflection, assigns each Element's Your text to the same-named static field of
 * lantedor.ba.common.Labels; ExportLabelsToXML writes the current Labels fields back in that same
 * layout, so an exported file can be edited and reloaded. A reload needs its file to exist first.
 */
package lantedor.ba.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LabelsManager {
    /**
     * The seven languages handled by CheckLabels; ReloadLabelsFromFile is not limited to them,
     * since it builds the name from any language code.
     */
    private static String labelsFile_de = "labels_de.xml";
    private static String labelsFile_en = "labels_en.xml";
    private static String labelsFile_es = "labels_es.xml";
    private static String labelsFile_it = "labels_it.xml";
    private static String labelsFile_pl = "labels_pl.xml";
    private static String labelsFile_ru = "labels_ru.xml";
    private static String labelsFile_zh = "labels_zh.xml";

    /**
     * Copy chunk size only; a resource larger than 1 MiB is still copied whole over several reads.
     */
    private int maxSize = 1024 * 1024;
    /**
     * Must be the fully qualified name of the label class, or Class.forName fails: reload then
     * prints an error per element and changes nothing, and export throws.
     */
    private final String LabelsClass = "lantedor.ba.common.Labels";
    private String path;
    private String workingFolder;

    /**
     * No separator is inserted before file names, so workingFolder must end with one: "/data/app/"
     * plus "labels_de.xml" works, while "/data/app" gives "/data/applabels_de.xml".
     */
    public LabelsManager(String workingFolder) {
        this.workingFolder = workingFolder;
    }

    /**
     * Uses the default locale's language code, e.g. "de" gives "labels_de.xml"; a language without
     * a bundled resource yields a name CheckLabels never creates.
     */
    private static String labelsFile() {
        return "labels_" + Locale.getDefault().getLanguage() + ".xml";
    }

    private void checkFolder(String checkedPath) {
        File fileExportPath = new File(checkedPath);

        if (!fileExportPath.exists()) // if dir not exist, create it
        {
            fileExportPath.mkdirs();
        }
    }

    private String getLabelsPath() {
        return workingFolder + labelsFile();
    }

    /**
     * An empty forLanguage selects the default locale's file; otherwise "pl" reads workingFolder +
     * "labels_pl.xml". A missing or malformed file throws out of the method, but a bad element is
     * only printed and skipped, so the others still apply.
     */
    public void ReloadLabelsFromFile(String forLanguage) throws Exception {
        String path = forLanguage.length() == 0 ? getLabelsPath() : workingFolder + "labels_" + forLanguage + ".xml";
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // labels files are editable, so external entities are not resolved
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ex) {
            // parser does not support these features
        }
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(new File(path).toURI().toString());
        Element docEle = doc.getDocumentElement();
        // Matches Element tags at any depth in document order; if two share a Name, the later
        // one's text wins.
        NodeList items = docEle.getElementsByTagName("Element");
        if (items != null && items.getLength() > 0) {
            Element item;
            for (int i = 0; i < items.getLength(); i++) {
                item = (Element) items.item(i);
                // getAttribute returns an empty string when Name is absent, and getDeclaredField
                // then throws NoSuchFieldException, caught below.
                String Label = getAttributeValue(item, "Name");
                // Null when the element has no Your child, in which case the field is set to null.
                String text = getTextValue(item, "Your");
                try {
                    Class _class = Class.forName(LabelsClass);
                    Field f = _class.getDeclaredField(Label);
                    // For a static field the object argument is ignored; a non-String, final or
                    // inaccessible field throws, and the catch below skips just this element.
                    f.set(_class, text);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    private String getTextValue(Element ele, String tagName) throws DOMException, JSONException {
        String textVal = null;
        NodeList nl = ele.getElementsByTagName(tagName);
        if (nl != null && nl.getLength() > 0) {
            Element el = (Element) nl.item(0);
            textVal = el.getTextContent();
        }
        return textVal;
    }

    /**
     * Checks the seven files in the order de, pl, zh, ru, it, en, es. An existing file is never
     * overwritten, so edits made in the working folder survive; a resource missing from the
     * classpath is skipped silently; an IOException stops the remaining languages.
     */
    public void CheckLabels() throws IOException {
        if (!(new File(workingFolder + labelsFile_de)).exists()) {
            InputStream inputStreamDE = getClass().getClassLoader().getResourceAsStream(labelsFile_de);
            if (inputStreamDE != null) {
                byte[] bf = new byte[maxSize];
                FileOutputStream fos = new FileOutputStream(new File(workingFolder + labelsFile_de), false);
                // read returns -1 at end of stream, ending the loop, and each pass writes only the
                // bytes actually read into bf.
                int size = inputStreamDE.read(bf);
                while (size > 0) {
                    fos.write(bf, 0, size);
                    size = inputStreamDE.read(bf);
                }
                inputStreamDE.close();
                fos.flush();
                fos.close();
            }
        }

        if (!(new File(workingFolder + labelsFile_pl)).exists()) {
            InputStream inputStreamPL = getClass().getClassLoader().getResourceAsStream(labelsFile_pl);
            if (inputStreamPL != null) {
                byte[] bf = new byte[maxSize];
                FileOutputStream fos = new FileOutputStream(new File(workingFolder + labelsFile_pl), false);
                int size = inputStreamPL.read(bf);
                while (size > 0) {
                    fos.write(bf, 0, size);
                    size = inputStreamPL.read(bf);
                }
                inputStreamPL.close();
                fos.flush();
                fos.close();
            }
        }

        if (!(new File(workingFolder + labelsFile_zh)).exists()) {
            InputStream inputStreamZH = getClass().getClassLoader().getResourceAsStream(labelsFile_zh);
            if (inputStreamZH != null) {
                byte[] bf = new byte[maxSize];
                FileOutputStream fos = new FileOutputStream(new File(workingFolder + labelsFile_zh), false);
                int size = inputStreamZH.read(bf);
                while (size > 0) {
                    fos.write(bf, 0, size);
                    size = inputStreamZH.read(bf);
                }
                inputStreamZH.close();
                fos.flush();
                fos.close();
            }
        }

        if (!(new File(workingFolder + labelsFile_ru)).exists()) {
            InputStream inputStreamRU = getClass().getClassLoader().getResourceAsStream(labelsFile_ru);
            if (inputStreamRU != null) {
                byte[] bf = new byte[maxSize];
                FileOutputStream fos = new FileOutputStream(new File(workingFolder + labelsFile_ru), false);
                int size = inputStreamRU.read(bf);
                while (size > 0) {
                    fos.write(bf, 0, size);
                    size = inputStreamRU.read(bf);
                }
                inputStreamRU.close();
                fos.flush();
                fos.close();
            }
        }

        if (!(new File(workingFolder + labelsFile_it)).exists()) {
            InputStream inputStreamIT = getClass().getClassLoader().getResourceAsStream(labelsFile_it);
            if (inputStreamIT != null) {
                byte[] bf = new byte[maxSize];
                FileOutputStream fos = new FileOutputStream(new File(workingFolder + labelsFile_it), false);
                int size = inputStreamIT.read(bf);
                while (size > 0) {
                    fos.write(bf, 0, size);
                    size = inputStreamIT.read(bf);
                }
                inputStreamIT.close();
                fos.flush();
                fos.close();
            }
        }

        if (!(new File(workingFolder + labelsFile_en)).exists()) {
            InputStream inputStreamEN = getClass().getClassLoader().getResourceAsStream(labelsFile_en);
            if (inputStreamEN != null) {
                byte[] bf = new byte[maxSize];
                FileOutputStream fos = new FileOutputStream(new File(workingFolder + labelsFile_en), false);
                int size = inputStreamEN.read(bf);
                while (size > 0) {
                    fos.write(bf, 0, size);
                    size = inputStreamEN.read(bf);
                }
                inputStreamEN.close();
                fos.flush();
                fos.close();
            }
        }

        if (!(new File(workingFolder + labelsFile_es)).exists()) {
            InputStream inputStreamES = getClass().getClassLoader().getResourceAsStream(labelsFile_es);
            if (inputStreamES != null) {
                byte[] bf = new byte[maxSize];
                FileOutputStream fos = new FileOutputStream(new File(workingFolder + labelsFile_es), false);
                int size = inputStreamES.read(bf);
                while (size > 0) {
                    fos.write(bf, 0, size);
                    size = inputStreamES.read(bf);
                }
                inputStreamES.close();
                fos.flush();
                fos.close();
            }
        }

    }

    /**
     * & is replaced first so the ampersands introduced by the other replacements are not escaped
     * again: "a<b" becomes "a&lt;b", not "a&amp;lt;b". Only &, < and " are changed.
     */
    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String getAttributeValue(Element ele, String tagName) {
        return ele.getAttribute(tagName);
    }

    /**
     * Example: a field Foo holding A & B produces <Element Eng="A &amp; B" Name="Foo">, a line
     * break, then <Your>A &amp; B</Your> </Element>. Reload reads only Name and Your, so Eng is
     * not read back.
     */
    public void ExportLabelsToXML(String file) throws Exception {
        String newline = System.getProperty("line.separator");
        File expFile = new File(file);
        FileOutputStream expStream = new FileOutputStream(expFile);
        try {
            String str = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            expStream.write(str.getBytes());
            expStream.write(newline.getBytes());

            str = "<Labels>";
            expStream.write(str.getBytes());
            expStream.write(newline.getBytes());
            Class _class = Class.forName(LabelsClass);
            // getDeclaredFields includes fields of every access level in no guaranteed order;
            // reading a field that cannot be accessed throws, which aborts the export through the
            // catch below.
            Field[] list = _class.getDeclaredFields();
            for (Field f : list) {
                String name = f.getName();

                Object valueObj = f.get(_class);
                // Null-valued fields are left out, so reloading an exported file never restores a
                // null.
                if (valueObj != null) {
                    expStream.write("<Element Eng=\"".getBytes());
                    str = escapeXml(valueObj.toString());
                    expStream.write(str.getBytes("UTF-8"));
                    expStream.write("\" Name=\"".getBytes());
                    str = name;
                    expStream.write(str.getBytes());
                    expStream.write("\">".getBytes());
                    expStream.write(newline.getBytes());
                    expStream.write("<Your>".getBytes());
                    str = escapeXml(valueObj.toString());
                    expStream.write(str.getBytes("UTF-8"));
                    expStream.write("</Your> </Element>".getBytes());
                    expStream.write(newline.getBytes());
                }

            }
            str = "</Labels>";
            expStream.write(str.getBytes());
            expStream.flush();
            expStream.close();
        } catch (Exception ex) {
            // Printed and rethrown so the caller still sees the failure; whatever was written so
            // far stays in the file.
            ex.printStackTrace();
            throw ex;
        } finally {
            // Closes the file on the failure path too; on success it repeats the close above,
            // which has no further effect on a FileOutputStream.
            expStream.close();
        }
    }
}
