/*
 * Commits one WAR file into a local Git repository and force-pushes it to a per-application
 * remote, returning the server's push messages or the caught failure's message as a string. The
 * constructor fixes the remote URL from a base URL (overridable by a system property) plus the
 * application name. pushRepo then runs init, add, commit and push in that order on the directory
 * at war_path.
 */
package com.sina.sae.eclipse.svn;

import java.io.File;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

public class GitManager {
	private static final String base_url = "https://git.sinacloud.com/";
	private String username;
	private String password;
	private String appname;
	private String war_path;
	private String war_name;
	private String giturl;

	public GitManager(String username, String password, String appname,
			String war_path, String war_name) {
		super();
		this.username = username;
		this.password = password;
		this.appname = appname;
		this.war_path = war_path;
		this.war_name = war_name;
		// The setting sae.git.baseurl points the push at another server.
		this.giturl = System.getProperty("sae.git.baseurl", base_url) + appname;
	}

	/**
	 * Returns the messages of the first push result, which the code also prints to standard
	 * output.
	 */
	public String pushRepo() {
		File repo = new File(war_path);
		String message = null;
		// The repository directory is war_path, so war_name must be a path relative to it for the
		// add to match the file.
		try (Git git = Git.init().setDirectory(repo).call()) {
			git.add().addFilepattern(war_name).call();

			git.commit().setMessage("eclipse plugin commit war").call();

			UsernamePasswordCredentialsProvider upc = new UsernamePasswordCredentialsProvider(
					username, password); 
			System.out.println("username : " + username + "password : " + "******");

			// Pushes local branch master to a remote ref named "1".
			RefSpec spec = new RefSpec("master:1");

			Iterable<PushResult> pushResults = git.push().setRemote(giturl)
					.setRefSpecs(spec).setCredentialsProvider(upc)
					.setForce(true).call();
			PushResult p = pushResults.iterator().next();
			message = p.getMessages();
			System.out.println(message);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			message = e.getMessage();
		} catch (GitAPIException e) {
			e.printStackTrace();
			message = e.getMessage();
		}
		// The failure's message when init, commit or push throws one of the caught exceptions.
		return message;
	}
}
