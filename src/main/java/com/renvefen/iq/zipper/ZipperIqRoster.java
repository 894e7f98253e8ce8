/*
 * Reply for "spark:roster" that carries a roster version and three prebuilt XML fragments: users,
 * units and unit users. Serialisation wraps each of them in its own element after the type,
 * account and thread envelope. The element-based constructor leaves setting xmln to the
 * Iq(Element) constructor.
 */
package com.renvefen.iq.zipper;

import com.renvefen.pocket.Iq;

import org.dom4j.Element;

public class ZipperIqRoster extends Iq {
    private String rosterVersion;
    /**
     * This and the two fragments below are inserted as raw markup, so each must already be
     * well-formed XML.
     */
    private String users;
    private String units;
    private String unitUsers;

    public ZipperIqRoster() {
        this.xmln = "spark:roster";
    }

    /**
     * Builds the object from a parsed request element; the roster fields remain unset until their
     * setters are called.
     */
    public ZipperIqRoster(Element element) {
        super(element);
    }

    public String getRosterVersion() {
        return rosterVersion;
    }

    public void setRosterVersion(String rosterVersion) {
        this.rosterVersion = rosterVersion;
    }

    public String getUsers() {
        return users;
    }

    public void setUsers(String users) {
        this.users = users;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getUnitUsers() {
        return unitUsers;
    }

    public void setUnitUsers(String unitUsers) {
        this.unitUsers = unitUsers;
    }

    @Override
    public String getResult() {
        StringBuffer sb = new StringBuffer();
        sb.append("<iq xmln=\"").append(xmln).append("\">");
        sb.append("<type>").append(type).append("</type>");
        sb.append("<account>").append(account).append("</account>");
        sb.append("<thread>").append(thread).append("</thread>");

        // A null version is written as the text "null", whereas a null fragment below becomes an
        // empty element.
        sb.append("<rosterversion>").append(rosterVersion).append("</rosterversion>");
        sb.append("<users>").append(users == null ? "" : users).append("</users>");
        sb.append("<units>").append(units == null ? "" : units).append("</units>");
        sb.append("<unitusers>").append(unitUsers == null ? "" : unitUsers).append("</unitusers>");
        sb.append("</iq>");
        return sb.toString();
    }

}
