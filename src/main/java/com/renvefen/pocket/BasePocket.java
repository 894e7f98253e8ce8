/*
 * Wraps a dom4j element as a packet and keeps the thread and account fields in step with matching
 * child elements. getResult serializes the element as XML. A new packet gets a random UUID thread
 * and a "pocket" root. A packet built from a received element reads whichever of the thread,
 * account and userid children exist, and leaves the rest null.
 */
package com.renvefen.pocket;

import java.util.UUID;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 所有包的基类
 */
public class BasePocket implements Pocket {
    protected Element element;
    protected String thread;                      //标识ID
    protected String account;
    protected String userId;
    protected Integer socketId;

    public BasePocket() {
        thread = UUID.randomUUID().toString();
        element = DocumentHelper.createElement("pocket");
        element.addElement("thread").setText(thread);
    }


    public BasePocket(Element e) {
        // The given element is kept, not copied, so the setters below also change the caller's
        // tree.
        element = e;                                               //从当前结点拿  标识ID
        if (e.element("thread") != null) {
            this.thread = e.elementText("thread");
        }
        if (e.element("account") != null) {
            this.account = e.elementText("account");
        }
        if (e.element("userid") != null) {
            this.userId = e.elementText("userid");
        }
    }

    public Element getElement() {
        return element;
    }

    public String getThread() {
        return thread;
    }

    public void setThread(String thread) {
        // Creates the child on first use so that getResult carries the value, whichever
        // constructor built the packet.
        if (element.element("thread") == null) {
            element.addElement("thread").setText(thread);
        } else {
            element.element("thread").setText(thread);
        }
        this.thread = thread;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        if (element.element("account") == null) {
            element.addElement("account").setText(account);
        } else {
            element.element("account").setText(account);
        }
        this.account = account;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Unlike setThread and setAccount, this writes no userid child, so getResult leaves it out.
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getResult() {
        return element.asXML();
    }

}
