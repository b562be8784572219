/*
 * Menu action that builds the selected web project, exports it as a WAR file into the project
 * folder and opens WarCommitDialogDocker with that file's path. selectionChanged keeps the latest
 * structured selection. run takes the project name from the selection's first element and calls
 * exportWar, which signals failure by returning null so that run can show an error instead.
 */
package com.sina.sae.eclipse.menu;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jst.j2ee.internal.web.archive.operations.WebComponentExportDataModelProvider;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.frameworks.datamodel.DataModelFactory;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.frameworks.datamodel.IDataModelOperation;

@SuppressWarnings("restriction")
public class SaeWarCommit implements IObjectActionDelegate {
	private IStructuredSelection select;
	/**
	 * Fixed base name of the exported file, so every export writes to the same path.
	 */
	private static String war_name="3b66bead35e0a9e32a5be9d3124f8ec6";
	private String commitType;
	
	
	public SaeWarCommit(){
		this.commitType="A";
	}

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}

	public void run(IAction action) {
		this.commitType="WAR";
		
		String war_path = null;
		
		if (select != null) {
			// The project name is the element's text after the first slash: "P/demo" gives "demo".
			// Text with no slash is kept whole, because indexOf returns -1 and the substring
			// starts at 0.
			String name = select.getFirstElement().toString();
			name = name.substring(name.indexOf("/")+1, name.length());
			IWorkspaceRoot myWorkspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
			// getProject returns a handle even for a name that matches no project; such problems
			// surface later, inside exportWar.
			IProject myWebProject = myWorkspaceRoot.getProject(name);
			try {
				war_path = exportWar(myWebProject);
				// A null path means exportWar failed; the message (in Chinese) asks the user to
				// make sure the project is a Dynamic web module, or a Maven project of type
				// maven-archetype-webapp.
				if(war_path!=null){
					WarCommitDialogDocker dialog = new WarCommitDialogDocker(null, war_path);
					dialog.open();
				}else{
					MessageDialog.openError(null, "Export war failed" ,"请检查下你的项目，确保你的项目是Dynamic web module，如果是maven项目也要确保maven的类型是 maven-archetype-webapp。");
				}
			} catch (CoreException e) {
				MessageDialog.openError(null, "Build war error" ,"请检查下你的项目，确保你的项目是Dynamic web module，如果是maven项目也要确保maven的类型是 maven-archetype-webapp。");
			}
		}
	}
	/**
	 * 全量构建项目，导出war包，返回war的文件位置
	 */
	@SuppressWarnings("deprecation")
	public static String exportWar(final IProject webProject) throws CoreException {
        try {
        	// The full build brings the compiled output up to date before it is packed; the null
        	// monitor means no progress is reported.
        	webProject.build(IncrementalProjectBuilder.FULL_BUILD, null);

	        WebComponentExportDataModelProvider modelProvider = new WebComponentExportDataModelProvider();		   
	        IDataModel dataModel =  DataModelFactory.createDataModel(modelProvider);		
			String projectName = webProject.getName();
			// The destination is the project location plus war_name plus ".war", in the local file
			// system's path format.
			String destination_string=webProject.getLocation().append(war_name).addFileExtension("war").toOSString(); 
			dataModel.setStringProperty("IJ2EEComponentExportDataModelProperties.ARCHIVE_DESTINATION", destination_string);
			dataModel.setStringProperty("IJ2EEComponentExportDataModelProperties.PROJECT_NAME",   projectName);    
			dataModel.setProperty("IJ2EEComponentExportDataModelProperties.COMPONENT", ComponentCore.createComponent(webProject));	
			//不导出源码
			dataModel.setBooleanProperty("IJ2EEComponentExportDataModelProperties.EXPORT_SOURCE_FILES", false);
			// Overwriting lets repeated exports reuse the one fixed file name.
			dataModel.setBooleanProperty("IJ2EEComponentExportDataModelProperties.OVERWRITE_EXISTING", true);
			
	        IDataModelOperation modelOperation = dataModel.getDefaultOperation();
	        // Runs the web export synchronously, so the path is returned only after the export has
	        // finished.
	        modelOperation.execute(new NullProgressMonitor(), null);
	        
	        return destination_string;
        } catch (Exception e) {
			return null;
		}
	}

	/**
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		if (selection instanceof IStructuredSelection) {
			this.select = (IStructuredSelection) selection;
		}
	}
}
