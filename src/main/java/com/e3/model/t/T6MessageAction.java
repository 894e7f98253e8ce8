/*
 * Struts DispatchAction whose only handler, getT6messageCount, takes no arguments and has an empty
 * body.
 */
package com.e3.model.t;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.actions.DispatchAction;

/**
 * ET6流程action
 *
 */
public class T6MessageAction extends DispatchAction{

    private static final Log log = LogFactory.getLog(T6MessageAction.class);
    
    public void getT6messageCount() {
    }

}
