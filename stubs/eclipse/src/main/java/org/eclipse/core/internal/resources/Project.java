package org.eclipse.core.internal.resources;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): a project, whose source and output folders are read from its .classpath as the IDE does;
 * build compiles the sources into the output folder.
 */
public class Project extends Resource implements IProject {

	private static final Pattern ENTRY = Pattern.compile("<classpathentry([^>]*)>");

	Project(IPath path) {
		super(path);
	}

	public IFile getFile(String name) {
		return new File(path.append(name));
	}

	/**
	 * This stub ignores kind and monitor and runs javac over every source, unlike the IDE's Java
	 * builder, whose compile errors become problem markers.
	 */
	public void build(int kind, IProgressMonitor monitor) throws CoreException {
		List<String> args = new ArrayList<String>();
		args.add("-d");
		args.add(getLocation().append(classpath("output").get(0)).toOSString());
		for (String src : classpath("src")) {
			try (Stream<java.nio.file.Path> files = Files.walk(getLocation().append(src).toFile().toPath())) {
				files.filter(f -> f.toString().endsWith(".java")).forEach(f -> args.add(f.toString()));
			} catch (IOException e) {
				throw new CoreException(new Status(Status.ERROR, "org.eclipse.core.resources", e.getMessage(), e));
			}
		}
		ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0]));
	}

	/**
	 * The project-relative paths of the .classpath entries of one kind ("src", "output").
	 */
	public List<String> classpath(String kind) {
		List<String> paths = new ArrayList<String>();
		try {
			Matcher m = ENTRY.matcher(new String(Files.readAllBytes(getLocation().append(".classpath").toFile().toPath())));
			while (m.find()) {
				if (m.group(1).contains("kind=\"" + kind + "\"")) {
					Matcher p = Pattern.compile("path=\"([^\"]*)\"").matcher(m.group(1));
					if (p.find()) {
						paths.add(p.group(1));
					}
				}
			}
		} catch (IOException e) {
			// no .classpath: not a Java project
		}
		return paths;
	}

	protected String typeString() {
		return "P";
	}
}
