package com.e3.workflow;

/**
 * 节点没有可用的成员
 */
public class WorkflowNodeNoMemberException extends Exception {
}
