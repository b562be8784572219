package org.eclipse.wst.common.frameworks.datamodel;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 */
public interface IDataModelProvider {

	void setDataModel(IDataModel dataModel);

	IDataModelOperation getDefaultOperation();
}
