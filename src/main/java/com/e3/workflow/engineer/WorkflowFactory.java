/*
 * Lazily created shared registry that maps each engine's getID() to the engine.
 */
package com.e3.workflow.engineer;

import java.util.HashMap;
import java.util.Map;

public class WorkflowFactory {

	private Map<String, WorkflowEngineer> engineers = new HashMap<String, WorkflowEngineer>();
	private static WorkflowFactory factory;

	private WorkflowFactory() {
	}

	public static WorkflowFactory getInstance() {
		if (factory == null)
			factory = new WorkflowFactory();
		return factory;
	}

	public void addEngineer(WorkflowEngineer engineer) {
		// Keyed by getID, so adding an engine with an id already present replaces the earlier one.
		engineers.put(engineer.getID(), engineer);
	}

	public WorkflowEngineer getEngineer(String id) {
		return engineers.get(id);
	}

	public WorkflowEngineer getDefaultEngineer() {
		// Returns whichever engine HashMap iteration yields first, not the first added; with none
		// added, next() throws NoSuchElementException.
		return engineers.values().iterator().next();
	}
}
