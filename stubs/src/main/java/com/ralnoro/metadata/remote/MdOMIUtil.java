// Stand-in for the SAS metadata server client (no registry serves it); see MdFactoryImpl.
package com.ralnoro.metadata.remote;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Queries over the repository: the XMLSelect search is evaluated as XPath. */
public class MdOMIUtil {
    /** OMI flag: apply the XMLSelect filter (otherwise every object of the type is returned). */
    public static final int OMI_XMLSELECT = 128;

    private Element root;

    void connect(Element root) {
        this.root = root;
    }

    public String getFoundationReposID() throws MdException {
        return connected().getAttribute("Id");
    }

    /**
     * The top-level objects of the type that match the filter's search, e.g.
     * {@code <XMLSelect search="*[@ClassIdentifier='platformpws']"/>}: the leading {@code *} stands
     * for the object type, the rest is XPath over the object's attributes and nested associations.
     */
    public List<Root> getMetadataObjectsSubset(MdObjectStore store, String reposId, String objectType, int flags,
            String xmlSelectFilter) throws MdException {
        Element repos = connected();
        if (store == null || store.isDisposed()) {
            throw new MdException("No object store, or it has been disposed");
        }
        if (!repos.getAttribute("Id").equals(reposId)) {
            throw new MdException("Unknown repository " + reposId);
        }
        // Only these three object types are served by this stub; the SAS client queries any
        // metadata type.
        if (!"SoftwareComponent".equals(objectType) && !"TCPIPConnection".equals(objectType)
                && !"Property".equals(objectType)) {
            throw new MdException("Unsupported object type " + objectType);
        }
        String path = objectType;
        if ((flags & OMI_XMLSELECT) != 0) {
            String search;
            try {
                search = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new InputSource(new StringReader(xmlSelectFilter))).getDocumentElement()
                        .getAttribute("search").trim();
            } catch (Exception e) {
                throw new MdException("Bad XMLSelect filter " + xmlSelectFilter, e);
            }
            if (!search.startsWith("*")) {
                throw new MdException("XMLSelect search must start with *: " + search);
            }
            path = objectType + search.substring(1);
        }
        NodeList nodes;
        try {
            nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(path, repos, XPathConstants.NODESET);
        } catch (Exception e) {
            throw new MdException("Bad XMLSelect search " + path, e);
        }
        List<Root> result = new ArrayList<Root>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            if ("SoftwareComponent".equals(objectType)) {
                result.add(new SoftwareComponent(e));
            } else if ("TCPIPConnection".equals(objectType)) {
                result.add(new TCPIPConnection(e));
            } else {
                result.add(new Property(e));
            }
        }
        return result;
    }

    private Element connected() throws MdException {
        if (root == null) {
            throw new MdException("Not connected to the metadata server");
        }
        return root;
    }
}
