/*
 * A WorkNode subtype that adds nothing of its own.
 */
package com.e3.workflow.node;

public class T6WorkNode extends WorkNode {
}
