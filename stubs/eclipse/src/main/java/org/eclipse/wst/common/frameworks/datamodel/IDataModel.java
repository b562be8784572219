package org.eclipse.wst.common.frameworks.datamodel;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 */
public interface IDataModel {

	Object getProperty(String propertyName);

	void setProperty(String propertyName, Object propertyValue);

	void setStringProperty(String propertyName, String propertyValue);

	void setBooleanProperty(String propertyName, boolean propertyValue);

	IDataModelOperation getDefaultOperation();
}
