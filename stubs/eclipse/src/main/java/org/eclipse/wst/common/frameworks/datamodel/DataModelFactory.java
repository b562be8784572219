package org.eclipse.wst.common.frameworks.datamodel;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 * A data model is the provider's properties by name; its default operation is the provider's.
 */
public class DataModelFactory {

	public static IDataModel createDataModel(final IDataModelProvider provider) {
		IDataModel model = new IDataModel() {
			private final Map<String, Object> properties = new HashMap<String, Object>();

			// Any name works here, unlike Eclipse, which rejects names the provider does not
			// declare.
			public Object getProperty(String propertyName) {
				return properties.get(propertyName);
			}

			public void setProperty(String propertyName, Object propertyValue) {
				properties.put(propertyName, propertyValue);
			}

			public void setStringProperty(String propertyName, String propertyValue) {
				properties.put(propertyName, propertyValue);
			}

			public void setBooleanProperty(String propertyName, boolean propertyValue) {
				properties.put(propertyName, propertyValue);
			}

			public IDataModelOperation getDefaultOperation() {
				return provider.getDefaultOperation();
			}
		};
		provider.setDataModel(model);
		return model;
	}
}
