package org.eclipse.jdt.core;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.internal.resources.Project;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.internal.core.CompilationUnit;

/**
 * Stand-in for the Eclipse IDE (stubs/eclipse): only the members the plug-in and its host call, with the real API's signatures.
 * getGeneratedResources gives a unit's class files (Name.class and Name$*.class) in its project's
 * output folder, as the project's .classpath places them.
 */
public final class JavaCore {

	public static IRegion newRegion() {
		return new IRegion() {
			private final List<IJavaElement> elements = new ArrayList<IJavaElement>();

			public void add(IJavaElement element) {
				elements.add(element);
			}

			public IJavaElement[] getElements() {
				return elements.toArray(new IJavaElement[0]);
			}
		};
	}

	/**
	 * A .java file gives its compilation unit; anything else null.
	 */
	public static IJavaElement create(IFile file) {
		if (!file.getName().endsWith(".java")) {
			return null;
		}
		try {
			Constructor<CompilationUnit> c = CompilationUnit.class.getDeclaredConstructor(IFile.class);
			c.setAccessible(true);
			return c.newInstance(file);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * This stub ignores includesNonJavaResources and returns class files only, unlike Eclipse,
	 * where true also returns copied non-Java resources.
	 */
	public static IResource[] getGeneratedResources(IRegion region, boolean includesNonJavaResources) {
		List<IResource> generated = new ArrayList<IResource>();
		for (IJavaElement element : region.getElements()) {
			IResource unit = element.getResource();
			Project project = (Project) ResourcesPlugin.getWorkspace().getRoot().getProject(unit.getFullPath().segment(0));
			IPath relative = unit.getProjectRelativePath();
			for (String src : project.classpath("src")) {
				if (!new org.eclipse.core.runtime.Path(src).isPrefixOf(relative)) {
					continue;
				}
				IPath pkg = relative.removeFirstSegments(new org.eclipse.core.runtime.Path(src).segmentCount()).removeLastSegments(1);
				IPath out = new org.eclipse.core.runtime.Path(project.classpath("output").get(0)).append(pkg);
				String name = relative.removeFileExtension().lastSegment();
				String[] files = project.getLocation().append(out).toFile().list();
				for (String f : files == null ? new String[0] : files) {
					if (f.equals(name + ".class") || (f.startsWith(name + "$") && f.endsWith(".class"))) {
						generated.add(project.getFile(out.append(f).toString()));
					}
				}
			}
		}
		return generated.toArray(new IResource[0]);
	}
}
