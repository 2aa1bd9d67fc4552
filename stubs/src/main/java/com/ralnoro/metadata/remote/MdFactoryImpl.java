// Stand-in for the SAS metadata server client (no registry serves it).
// The "server" is a repository file (XML) named by the system property sas.metadata.repository;
// stubs/example/metadata.xml shows its format: a root element with an Id (the foundation
// repository id), <Users><User Name=".." Password=".."/></Users>, and the metadata objects as the
// root's other children, each association written as a child element holding the associated
// object's element.
package com.ralnoro.metadata.remote;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class MdFactoryImpl implements MdFactory {
    public static final String REPOSITORY_PROPERTY = "sas.metadata.repository";

    private final MdOMIUtil omiUtil = new MdOMIUtil();

    public MdFactoryImpl(boolean debug) {
    }

    /** Reads the repository file and checks the user and password against its users. Host and port are not used. */
    public void makeOMRConnection(String host, String port, String user, String password) throws MdException {
        String path = System.getProperty(REPOSITORY_PROPERTY);
        if (path == null || path.isEmpty()) {
            throw new MdException("No metadata repository: system property " + REPOSITORY_PROPERTY + " is not set");
        }
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
        } catch (Exception e) {
            throw new MdException("Cannot read metadata repository " + path + ": " + e, e);
        }
        if (!hasUser(root, user, password)) {
            throw new MdException("Access denied to metadata server " + host + ":" + port + " for user " + user);
        }
        omiUtil.connect(root);
    }

    private static boolean hasUser(Element root, String user, String password) {
        for (Element users : Root.children(root, "Users")) {
            for (Element u : Root.children(users, "User")) {
                if (u.getAttribute("Name").equals(user) && u.getAttribute("Password").equals(password)) {
                    return true;
                }
            }
        }
        return false;
    }

    public MdObjectStore createObjectStore(Object parent, String name) {
        return new MdObjectStore();
    }

    public MdOMIUtil getOMIUtil() {
        return omiUtil;
    }

    public void closeOMRConnection() {
        omiUtil.connect(null);
    }

    public void dispose() {
        closeOMRConnection();
    }
}
