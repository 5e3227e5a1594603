/*
 * Singleton that edits the portal XML configuration file in place with dom4j. Each file-writing
 * setter builds a map from an element name under the root to attribute values, and
 * saveKeyValueAttr loads the file, finds or creates that element, sets those attributes and
 * rewrites the whole file pretty-printed. Every write re-reads the file from disk, so calls share
 * no in-memory document, and attributes not in the map keep their current values. setAppCategory
 * differs, storing a property of an installed app through the SDK instead of touching the file.
 */
package com.evvalio.emm.mdm.util;

import com.evvalio.bpms.server.conf.ConfigConst;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class PortalConfig
{
  /**
   * Created eagerly; the private constructor keeps this the only instance.
   */
  private static PortalConfig config = new PortalConfig();

  public static final PortalConfig getInstance()
  {
    return config;
  }
  /**
   * A blank appleId or permPwd leaves that attribute as it was, while apnsCreate is written on
   * every call; for example, setMobileValue("", "x", true) updates only iOSMDMPermPwd and
   * apnsCreate.
   */
  public final void setMobileValue(String appleId, String permPwd, boolean apnsCreate) throws Exception {
    Map<String, Map<String, String>> tag = new HashMap<String, Map<String, String>>();
    Map<String, String> attrValue = new HashMap<String, String>();
    if (!UtilString.isEmpty(appleId)) {
      attrValue.put("appleId", appleId);
    }
    if (!UtilString.isEmpty(permPwd)) {
      attrValue.put("iOSMDMPermPwd", permPwd);
    }
    attrValue.put("apnsCreate", String.valueOf(apnsCreate));
    tag.put("mobilePortal", attrValue);
    saveKeyValueAttr(new File(ConfigConst.FILE_CONF_PORTAL), tag);
  }

  public final void setPadBackGround(String imageName)
    throws Exception
  {
    Map<String, Map<String, String>> tag = new HashMap<String, Map<String, String>>();
    Map<String, String> attrValue = new HashMap<String, String>();
    // A null name writes no attribute but the file is still rewritten, which also creates an empty
    // mobilePortal element if it was absent.
    if (imageName != null) {
      attrValue.put("padBackground", imageName);
    }
    tag.put("mobilePortal", attrValue);
    saveKeyValueAttr(new File(ConfigConst.FILE_CONF_PORTAL), tag);
  }

  public final void setPhoneBackGround(String imageName) throws Exception {
    Map<String, Map<String, String>> tag = new HashMap<String, Map<String, String>>();
    Map<String, String> attrValue = new HashMap<String, String>();
    if (imageName != null) {
      attrValue.put("phoneBackground", imageName);
    }
    tag.put("mobilePortal", attrValue);
    saveKeyValueAttr(new File(ConfigConst.FILE_CONF_PORTAL), tag);
  }

  public final void setMobilePortalEnabled(boolean enabled) throws Exception {
    Map<String, Map<String, String>> tag = new HashMap<String, Map<String, String>>();
    Map<String, String> attrValue = new HashMap<String, String>();
    attrValue.put("enabled", String.valueOf(enabled));
    tag.put("mobilePortal", attrValue);
    saveKeyValueAttr(new File(ConfigConst.FILE_CONF_PORTAL), tag);
  }

  /**
   * mdmEnabled sits on the same mobilePortal element as the enabled flag, and each setter writes
   * only its own attribute.
   */
  public final void setMDMEnabled(boolean enabled) throws Exception {
    Map<String, Map<String, String>> tag = new HashMap<String, Map<String, String>>();
    Map<String, String> attrValue = new HashMap<String, String>();
    attrValue.put("mdmEnabled", String.valueOf(enabled));
    tag.put("mobilePortal", attrValue);
    saveKeyValueAttr(new File(ConfigConst.FILE_CONF_PORTAL), tag);
  }

  public final void setAppCategory(String categories) throws Exception {
	  // If the helper app is not installed, the categories are dropped without any exception.
	  if (SDK.getAppAPI().isInstalled("com.evvalio.apps.byod.helper")) {
		  SDK.getAppAPI().setProperty("com.evvalio.apps.byod.helper", "mam.app.category", categories);
	  }
  }

  /**
   * The file is parsed on every call; a missing or malformed file makes read throw, and callers
   * pass that on.
   */
  private final Document getDocument(File configFile) throws Exception {
    SAXReader saxreader = new SAXReader();
    // do not resolve external entities
    saxreader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    saxreader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    return saxreader.read(configFile);
  }

  /**
   * Same load, modify and rewrite cycle as saveKeyValueAttr, but each key's element gets its value
   * as text rather than attributes.
   */
  private final void saveKeyValue(File appConfigFile, Map<String, String> values) throws Exception {
    try {
      Document doc = getDocument(appConfigFile);
      for (String key : values.keySet())
      {
        Element node = getElement(doc, key);
        node.setText(values.get(key));
      }
      saveXML(doc, appConfigFile);
    }
    catch (Exception e) {
      throw e;
    }
  }

  private final void saveKeyValueAttr(File appConfigFile, Map<String, Map<String, String>> values) throws Exception {
    try {
      Document doc = getDocument(appConfigFile);
      for (String key : values.keySet()) {
        Element node = getElement(doc, key);
        Map<String, String> attrValue = values.get(key);
        // addAttribute replaces an attribute of the same name, so repeated saves overwrite values
        // rather than adding duplicates.
        for (String attrStr : attrValue.keySet())
          node.addAttribute(attrStr, attrValue.get(attrStr));
      }
      saveXML(doc, appConfigFile);
    }
    catch (Exception e) {
      throw e;
    }
  }

  /**
   * Sets the text of every child of portal:properties whose name attribute equals name; the file
   * is rewritten only if at least one matched. A null name throws NullPointerException at
   * name.equals.
   */
  public final void savePropertyValue(File appConfigFile, String name, String value) throws Exception {
    try {
      Document doc = getDocument(appConfigFile);
      // The return value is discarded; a properties element created here is saved only if a match
      // below also triggers the write.
      getElement(doc, "properties");

      String xpath = "portal/portal:properties/*";
      List list = doc.selectNodes(xpath);

      boolean isChange = false;
      for (int i = 0; i < list.size(); i++) {
        Element e = (Element)list.get(i);
        String attName = e.attributeValue("name");
        if (name.equals(attName)) {
          e.setText(value);
          isChange = true;
        }
      }
      if (isChange)
        saveXML(doc, appConfigFile);
    }
    catch (Exception e) {
      throw e;
    }
  }

  /**
   * FileOutputStream truncates the file as it opens, so the document must already be fully in
   * memory; close flushes the buffered output to disk.
   */
  private void saveXML(Document doc, File configFile) throws IOException {
    OutputFormat format = OutputFormat.createPrettyPrint();
    XMLWriter writer = new XMLWriter(new FileOutputStream(configFile), format);
    writer.write(doc);
    writer.close();
  }

  /**
   * Returns the first child of the root with this name, or appends a new empty one; the addition
   * persists only if the caller then saves the document.
   */
  private final Element getElement(Document doc, String name) throws Exception {
    Element node = null;
    // Evaluated from the document node, this path matches only when the root element is named
    // portal; otherwise each call appends a fresh element.
    String xpath = "portal/" + name;
    List list = doc.selectNodes(xpath);
    if (list.size() > 0)
      node = (Element)list.get(0);
    else {
      node = doc.getRootElement().addElement(name);
    }
    return node;
  }

  private PortalConfig()
  {
  }
}
