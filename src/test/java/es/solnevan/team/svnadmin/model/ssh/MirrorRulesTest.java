/*
 * Checks how the manager and the repository read their mirror files with no server: each test
 * writes the files into a temporary folder, and the constructors get null, "" and that folder's
 * path. Lines starting with # are skipped, both in dav_svn.conf and in authz files.
 */
package es.solnevan.team.svnadmin.model.ssh;

import static org.junit.Assert.*;

import es.solnevan.team.svnadmin.model.IUserBranch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reglas de lectura de la réplica local (dav_svn.conf y authz), que no necesitan el servidor.
 */
public class MirrorRulesTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private void write(String path, String text) throws IOException {
		File file = new File(tmp.getRoot(), path);
		// Creates parent folders so that nested paths such as etc/apache2/a.authz can be written.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void commentedLocationIsNotARepository() throws IOException {
		write("dav_svn.conf", "#<Location /svn/old>\n#SVNPath /var/lib/svn/old\n#</Location>\n\n"
				+ "<Location /svn/a>\nDAV svn\n\tSVNPath /var/lib/svn/a\n#AuthUserFile /etc/apache2/old.passwd\n"
				+ "AuthUserFile /etc/apache2/a.passwd\n</Location>\n\n");
		RepositoryManager rm = new RepositoryManager(null, "", tmp.getRoot().getPath());
		// Only /svn/a counts, and the commented block yields "". The tab before SVNPath is
		// tolerated, the commented AuthUserFile line is skipped, and a block with no authz line
		// gives "".
		assertEquals(1, rm.getRepositories().size());
		assertFalse(rm.existRepository("/svn/old"));
		assertEquals("", rm.getSvnPath("/svn/old"));
		assertEquals("/var/lib/svn/a", rm.getSvnPath("/svn/a"));
		assertEquals("/etc/apache2/a.passwd", rm.getBasicAuthFile("/svn/a"));
		assertEquals("", rm.getAuthzFile("/svn/a"));
	}

	@Test
	public void usersBranchesFollowTheirSections() throws IOException {
		write("etc/apache2/a.authz", "[a:/]\nana=r\n# bob=rw\n[a:/trunk]\nbob=w\nana=rw\n");
		Repository repo = new Repository(null, "", tmp.getRoot().getPath());
		// The authz path is given as on the host and is read from below the temporary root.
		repo.setAuthzFile("/etc/apache2/a.authz");
		List<IUserBranch> users = repo.getUsersBranches();
		// Users appear in the order first seen. ana gets entries for both sections, bob only the
		// /trunk w entry, and the commented "# bob=rw" under [a:/] is ignored.
		assertEquals(2, users.size());
		assertEquals("ana", users.get(0).getUser());
		assertEquals(2, users.get(0).getListBranchPermission().size());
		assertEquals("/", users.get(0).getListBranchPermission().get(0).getBranch());
		assertEquals(Repository.Permission.r, users.get(0).getListBranchPermission().get(0).getPermission());
		assertEquals("/trunk", users.get(0).getListBranchPermission().get(1).getBranch());
		assertEquals(Repository.Permission.w, users.get(1).getListBranchPermission().get(0).getPermission());
		assertEquals(1, users.get(1).getListBranchPermission().size());
	}
}
