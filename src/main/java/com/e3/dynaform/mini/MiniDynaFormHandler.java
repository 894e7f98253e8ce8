/*
 * Stores DynaForm records in the JE database named after the form's table, keyed by the record's
 * wfId field. saveOrUpdate writes the fid, then the entry count, then each name and value. find
 * reads them back in exactly that order, so the two methods must change together.
 */
package com.e3.dynaform.mini;

import com.e3.dynaform.DynaForm;
import com.e3.dynaform.JeEnvirment;

import java.util.Map;

import com.sleepycat.bind.tuple.TupleInput;
import com.sleepycat.bind.tuple.TupleOutput;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.LockMode;
import com.sleepycat.je.OperationStatus;

/**
 * mini模式的表单数据存于JE：每个表（表单ID）一个Database，按字段wfId的值存取
 */
public class MiniDynaFormHandler {

	public void saveOrUpdate(DynaForm dynaForm) throws Exception {
		Database database = JeEnvirment.getInstance().getDatabase(dynaForm.getTableName());
		TupleOutput data = new TupleOutput();
		data.writeString(dynaForm.getFid());
		data.writeInt(dynaForm.getValueMaps().size());
		for (Map.Entry<String, String> value : dynaForm.getValueMaps().entrySet()) {
			data.writeString(value.getKey());
			data.writeString(value.getValue());
		}
		// put overwrites any record stored under the same key, which gives the update half of
		// saveOrUpdate.
		database.put(null, key(dynaForm.getValue("wfId")), new DatabaseEntry(data.toByteArray()));
	}

	/**
	 * 没有则返回null
	 */
	public DynaForm find(String wfId, String formId) throws Exception {
		Database database = JeEnvirment.getInstance().getDatabase(formId);
		DatabaseEntry data = new DatabaseEntry();
		if (database.get(null, key(wfId), data, LockMode.DEFAULT) != OperationStatus.SUCCESS) {
			return null;
		}
		TupleInput input = new TupleInput(data.getData());
		DynaForm dynaForm = new DynaForm();
		dynaForm.setTableName(formId);
		dynaForm.setFid(input.readString());
		int count = input.readInt();
		for (int i = 0; i < count; i++) {
			dynaForm.setString(input.readString(), input.readString());
		}
		return dynaForm;
	}

	/**
	 * The key is the tuple encoding of the string, so save and find build identical bytes for the
	 * same wfId.
	 */
	private DatabaseEntry key(String wfId) {
		return new DatabaseEntry(new TupleOutput().writeString(wfId).toByteArray());
	}
}
