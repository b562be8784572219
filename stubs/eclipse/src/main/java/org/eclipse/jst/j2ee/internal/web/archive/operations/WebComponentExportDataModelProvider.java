package org.eclipse.jst.j2ee.internal.web.archive.operations;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.internal.resources.Project;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.frameworks.datamodel.IDataModel;
import org.eclipse.wst.common.frameworks.datamodel.IDataModelOperation;
import org.eclipse.wst.common.frameworks.datamodel.IDataModelProvider;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 * The default operation writes the component's web content folder (the source-path deployed at
 * "/" in .settings/org.eclipse.wst.common.component, WebContent without it), with the class
 * output under WEB-INF/classes, to the war at ARCHIVE_DESTINATION, overwriting only when
 * OVERWRITE_EXISTING is set.
 */
public class WebComponentExportDataModelProvider implements IDataModelProvider {

	private static final String P = "IJ2EEComponentExportDataModelProperties.";

	private IDataModel model;

	public void setDataModel(IDataModel dataModel) {
		this.model = dataModel;
	}

	public IDataModelOperation getDefaultOperation() {
		return (monitor, info) -> {
			File war = new File((String) model.getProperty(P + "ARCHIVE_DESTINATION"));
			if (war.exists() && !Boolean.TRUE.equals(model.getProperty(P + "OVERWRITE_EXISTING"))) {
				throw new ExecutionException(war + " exists");
			}
			Project project = (Project) ((IVirtualComponent) model.getProperty(P + "COMPONENT")).getProject();
			Path root = project.getLocation().toFile().toPath();
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(war))) {
				// Only the first folder deployed at "/" and the first output folder go into the
				// war, whereas the real export builds it from the whole virtual component, which
				// also brings referenced libraries into WEB-INF/lib.
				add(zip, root.resolve(webContent(root)), "");
				List<String> output = project.classpath("output");
				if (!output.isEmpty()) {
					add(zip, root.resolve(output.get(0)), "WEB-INF/classes/");
				}
			} catch (IOException e) {
				throw new ExecutionException(e.getMessage(), e);
			}
			return Status.OK_STATUS;
		};
	}

	private static String webContent(Path root) throws IOException {
		Path component = root.resolve(".settings/org.eclipse.wst.common.component");
		Matcher m = Pattern.compile("deploy-path=\"/\"\\s+source-path=\"/?([^\"]+)\"")
				.matcher(Files.exists(component) ? new String(Files.readAllBytes(component)) : "");
		return m.find() ? m.group(1) : "WebContent";
	}

	private static void add(ZipOutputStream zip, Path dir, String prefix) throws IOException {
		if (!Files.isDirectory(dir)) {
			return;
		}
		try (Stream<Path> files = Files.walk(dir)) {
			for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				zip.putNextEntry(new ZipEntry(prefix + dir.relativize(f).toString().replace(File.separatorChar, '/')));
				Files.copy(f, zip);
				zip.closeEntry();
			}
		}
	}
}
