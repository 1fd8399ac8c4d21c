/*
 * Exercises each repository-manager job against a live server over SSH, then checks the result on
 * the host itself: in the Apache config, in the passwd and authz files under /etc/apache2, in the
 * store under /var/lib/svn, or through svn ls over HTTP. Each test opens a new connection into its
 * own temporary mirror folder in open(). Names come from freshName(), so cleanUp() knows what to
 * remove. created() builds only the store and auth files, while registered() also adds the Apache
 * Location block. reopen() uses a second connection to check what a new client sees after the
 * server has changed.
 */
package es.solnevan.team.svnadmin.model.ssh;

import static org.junit.Assert.*;

import es.solnevan.team.svnadmin.model.IBranchPermission;
import es.solnevan.team.svnadmin.model.IRepository;
import es.solnevan.team.svnadmin.model.IRepositoryManager;
import es.solnevan.team.svnadmin.model.IUser;
import es.solnevan.team.svnadmin.model.IUserBranch;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Un test por cada trabajo de la librería, contra el servidor que levanta
 * scripts/svn-host.sh en esta máquina. Comprueba el resultado en los ficheros del servidor.
 */
public class JobsTest {
	/**
	 * Each setting falls back to its default when the environment variable is missing or empty, so
	 * the tests run unchanged against the default local server.
	 */
	static final String HOST = setting("SVNADMIN_HOST", "localhost");
	static final int PORT = Integer.parseInt(setting("SVNADMIN_PORT", "2222"));
	static final String USER = setting("SVNADMIN_USER", "svnadm");
	static final String PASS = setting("SVNADMIN_PASSWORD", "svnadm");
	/**
	 * The tests read this path straight from the local filesystem, so the server must be running
	 * on this machine.
	 */
	static final String CONF = "/etc/apache2/mods-available/dav_svn.conf";

	/**
	 * JUnit creates and deletes this folder for each test, and each connection gets its own
	 * subfolder as a mirror directory.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final SSHConnection ssh = new SSHConnection();
	/**
	 * Holds every name handed out by freshName() during one test, for cleanUp() to process.
	 */
	private final List<String> names = new ArrayList<String>();
	private IRepositoryManager rm;

	/**
	 * Both null and "" return def, so SVNADMIN_PORT unset or set to "" gives "2222".
	 */
	static String setting(String name, String def) {
		String value = System.getenv(name);
		return value == null || value.isEmpty() ? def : value;
	}

	@Before
	public void open() throws IOException {
		// The last argument is the local directory that open() fills with copies of the host
		// files; a new one per test keeps mirrors apart.
		rm = ssh.open(HOST, PORT, USER, PASS, tmp.newFolder().getPath());
	}

	@After
	public void cleanUp() throws Exception {
		// The library deletes each repository first. The rm -rf of leftover store and auth files,
		// including a passwd copy in the SSH user's home, runs only when the config no longer
		// holds its Location block.
		for (String name : names) {
			IRepository repo = rm.getRepository("/svn/" + name);
			if (repo != null) repo.deleteRepository();
			if (!read(CONF).contains("<Location /svn/" + name + ">")) {
				new ProcessBuilder("rm", "-rf", "/var/lib/svn/" + name, "/etc/apache2/" + name + ".passwd",
						"/etc/apache2/" + name + ".authz", "/home/" + USER + "/" + name + ".passwd").start().waitFor();
			}
		}
		// The connection is closed last, after every recorded name has been handled.
		ssh.close();
	}

	private String freshName() {
		// The "t" prefix plus nanoTime gives a new name on each call, such as "t123456789".
		// Recording it here lets cleanup also cover repositories that a test only half created.
		String name = "t" + System.nanoTime();
		names.add(name);
		return name;
	}

	/** Crea el repositorio en el servidor, sin darlo de alta en Apache. */
	private IRepository created(String name) throws IOException {
		// This call only describes the repository: the broken case in createsAndServesARepository
		// shows that errors surface later, in repo.createRepository().
		IRepository repo = rm.createRepository("/svn/" + name, "/var/lib/svn/" + name, true,
				"/etc/apache2/" + name + ".passwd", Repository.Required.requiredAlways, true,
				"/etc/apache2/" + name + ".authz");
		repo.createRepository();
		return repo;
	}

	private IRepository registered(String name) throws IOException {
		IRepository repo = created(name);
		// Adds the Location block to dav_svn.conf, which createsAndServesARepository checks.
		repo.registerRepository();
		return repo;
	}

	/** Abre y cierra una segunda conexión, que replica los ficheros del servidor en dir. */
	private static IRepositoryManager reopen(File dir) throws IOException {
		// A separate connection builds the mirror in dir from the server's current state; callers
		// keep querying the returned manager after close().
		SSHConnection second = new SSHConnection();
		IRepositoryManager other = second.open(HOST, PORT, USER, PASS, dir.getPath());
		second.close();
		return other;
	}

	static String read(String path) throws IOException {
		File file = new File(path);
		// A missing file reads as "", so the contains() checks on the config fail instead of
		// throwing.
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
	}

	static int svnLs(String name, String user, String pass) throws Exception {
		// --non-interactive and --no-auth-cache make svn fail instead of prompting and stop it
		// from reusing stored credentials, so the exit code depends only on the given user and
		// password.
		Process p = new ProcessBuilder("svn", "ls", "--non-interactive", "--no-auth-cache", "--username", user,
				"--password", pass, "http://" + HOST + "/svn/" + name + "/").redirectErrorStream(true).start();
		// Output is drained, with stderr merged in, before waitFor, so the child process does not
		// stall writing to a full pipe.
		SSHConnection.readOutput(p.getInputStream());
		return p.waitFor();
	}

	/** svn ls hasta que Apache, tras el reinicio, sirve el repositorio. */
	static int served(String name, String user, String pass) throws Exception {
		// Starting at -1 forces at least one run. There are up to 10 attempts with 500 ms pauses
		// between them, about 4.5 s of waiting in all. The loop stops at the first exit code 0;
		// otherwise it returns the last code.
		int code = -1;
		for (int i = 0; i < 10 && code != 0; i++) {
			if (i > 0) Thread.sleep(500);
			code = svnLs(name, user, pass);
		}
		return code;
	}

	@Test
	public void openMirrorsTheHostFiles() throws Exception {
		String name = freshName();
		registered(name);
		File dir = tmp.newFolder();
		reopen(dir);
		// The mirror keeps dav_svn.conf directly under the host folder, while passwd and authz
		// files keep their full host path below it.
		assertEquals(read(CONF), read(dir + "/" + HOST + "/dav_svn.conf"));
		assertTrue(new File(dir, HOST + "/etc/apache2/" + name + ".passwd").exists());
		assertTrue(new File(dir, HOST + "/etc/apache2/" + name + ".authz").exists());
		try {
			// A wrong password must make open throw an IOException with exactly this message.
			new SSHConnection().open(HOST, PORT, USER, PASS + "-wrong", tmp.newFolder().getPath());
			fail();
		} catch (IOException e) {
			assertEquals("Authentication failed.", e.getMessage());
		}
	}

	@Test
	public void listsAndLooksUpRepositories() throws Exception {
		String name = freshName();
		String location = "/svn/" + name;
		registered(name);
		IRepositoryManager other = reopen(tmp.newFolder());
		// Querying through the second manager proves that the registration is visible to a new
		// connection, and not only in rm's own state.
		assertTrue(other.getRepositories().contains(location));
		assertTrue(other.existRepository(location));
		assertEquals("/var/lib/svn/" + name, other.getSvnPath(location));
		assertEquals("/etc/apache2/" + name + ".passwd", other.getBasicAuthFile(location));
		assertEquals("/etc/apache2/" + name + ".authz", other.getAuthzFile(location));
		IRepository repo = other.getRepository(location);
		assertEquals(name, repo.getName());
		assertTrue(repo.existRepository());
		// Unknown locations give null and false rather than an exception.
		assertNull(other.getRepository("/svn/none-" + name));
		assertFalse(other.existRepository("/svn/none-" + name));
	}

	@Test
	public void listsEveryUserOnce() throws Exception {
		IRepository first = registered(freshName());
		IRepository second = registered(freshName());
		// "ana" is registered in two repositories with different passwords, and getUsers must
		// still list each login once.
		first.registerUser(rm.createUser("ana", "pw1"));
		second.registerUser(rm.createUser("ana", "pw2"));
		second.registerUser(rm.createUser("luis", "pw3"));
		int ana = 0, luis = 0;
		for (IUser user : rm.getUsers()) {
			if (user.getLogin().equals("ana")) ana++;
			if (user.getLogin().equals("luis")) luis++;
		}
		assertEquals(1, ana);
		assertEquals(1, luis);
		// createUser gives a plain-text user, unlike the hashed users read back from a passwd
		// file.
		assertFalse(rm.createUser("eva", "pw").isPassEncrypted());
	}

	@Test
	public void createsAndServesARepository() throws Exception {
		String name = freshName();
		IRepository repo = registered(name);
		repo.registerUser(rm.createUser("ana", "secret"));
		repo.addUserAuthz(rm.createUser("ana", "secret"), Repository.Permission.r, "/");
		repo.commit();
		assertTrue(new File("/var/lib/svn/" + name + "/format").exists());
		// The store must end up owned by www-data, not by the SSH user.
		assertEquals("www-data", Files.getOwner(Paths.get("/var/lib/svn/" + name)).getName());
		// The block must start with these lines in exactly this order, each ending in \n.
		assertTrue(read(CONF).contains("<Location /svn/" + name + ">\nDAV svn\nSVNPath /var/lib/svn/" + name + "\n"));
		assertEquals(0, served(name, "ana", "secret"));
		// This is a single try with no retry: served() has already shown that Apache is serving
		// the repository, so a nonzero code means the password was rejected.
		assertNotEquals(0, svnLs(name, "ana", "wrong"));
		try {
			repo.registerRepository();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("already exists"));
		}
		// The parent folder does not exist, so repo.createRepository() fails and passes on
		// svnadmin's error text.
		IRepository broken = rm.createRepository("/svn/x", "/nonexistent/" + name + "/x", true,
				"/etc/apache2/x.passwd", Repository.Required.requiredAlways, true, "/etc/apache2/x.authz");
		try {
			broken.createRepository();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("svnadmin: "));
		}
		String lost = freshName();
		try {
			// Here the store path is valid but the passwd file's folder does not exist, so the
			// failure comes from an mv step.
			rm.createRepository("/svn/" + lost, "/var/lib/svn/" + lost, true, "/etc/apache2/none-" + lost + "/" + lost + ".passwd",
					Repository.Required.requiredAlways, true, "/etc/apache2/" + lost + ".authz").createRepository();
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("mv: "));
		}
	}

	@Test
	public void servesARepositoryWithoutAuthz() throws Exception {
		String name = freshName();
		// With false and null there is no authz file; the repository must still be served with
		// basic auth alone, and reopening must parse a Location block that has no
		// AuthzSVNAccessFile line.
		IRepository repo = rm.createRepository("/svn/" + name, "/var/lib/svn/" + name, true,
				"/etc/apache2/" + name + ".passwd", Repository.Required.requiredAlways, false, null);
		repo.createRepository();
		repo.registerRepository();
		repo.registerUser(rm.createUser("ana", "secret"));
		repo.commit();
		assertEquals(0, served(name, "ana", "secret"));
		reopen(tmp.newFolder());
	}

	@Test
	public void deletesARepository() throws Exception {
		String name = freshName();
		IRepository repo = registered(name);
		// The neighbour checks that deletion removes only its own block and leaves the other block
		// intact through its closing </Location>.
		String neighbour = freshName();
		registered(neighbour);
		repo.commit();
		repo.deleteRepository();
		repo.commit();
		assertFalse(read(CONF).contains("<Location /svn/" + name + ">"));
		assertFalse(repo.existRepository());
		assertTrue(read(CONF).contains("<Location /svn/" + neighbour + ">\nDAV svn\n"));
		assertTrue(read(CONF).contains("AuthzSVNAccessFile /etc/apache2/" + neighbour + ".authz\n</Location>\n"));
	}

	@Test
	public void managesTheRepositoryUsers() throws Exception {
		String name = freshName();
		String passwd = "/etc/apache2/" + name + ".passwd";
		IRepository repo = created(name);
		repo.registerUser(rm.createUser("ana", "secret"));
		// A user read back from passwd carries the hash and is flagged as encrypted.
		IUser hashed = repo.getUsers().get(0);
		assertTrue(hashed.isPassEncrypted());
		assertNotEquals("secret", hashed.getPass());
		// Registering the hashed user under a new login writes its hash unchanged, as
		// "bea:<hash>".
		hashed.setLogin("bea");
		repo.registerUser(hashed);
		assertTrue(read(passwd).contains("bea:" + hashed.getPass() + "\n"));
		assertEquals(Arrays.asList("ana", "bea"), repo.getUsersNames());
		// Users are matched by login here, since the empty password still finds and removes "ana".
		assertTrue(repo.existUser(rm.createUser("ana", "")));
		assertFalse(repo.existUser(rm.createUser("nadie", "")));
		repo.removeUser(rm.createUser("ana", ""));
		assertFalse(read(passwd).contains("ana:"));
		assertEquals(Arrays.asList("bea"), repo.getUsersNames());
	}

	@Test
	public void managesPathAuthorization() throws Exception {
		String name = freshName();
		String authz = "/etc/apache2/" + name + ".authz";
		IRepository repo = created(name);
		IUser bob = rm.createUser("bob", "");
		IUser carl = rm.createUser("carl", "");
		repo.addUserAuthz(bob, Repository.Permission.r, "/trunk");
		repo.addUserAuthz(carl, Repository.Permission.rw, "/trunk");
		// Each new entry goes right after the section header, so the newest user comes first, and
		// getUsersBranches lists carl before bob.
		assertEquals("[" + name + ":/trunk]\ncarl=rw\nbob=r\n", read(authz));
		List<IUserBranch> branches = repo.getUsersBranches();
		assertEquals("carl", branches.get(0).getUser());
		IBranchPermission permission = branches.get(0).getListBranchPermission().get(0);
		assertEquals("/trunk", permission.getBranch());
		assertEquals(Repository.Permission.rw, permission.getPermission());
		// Renaming keeps the permission and the line's position.
		repo.modifyUserAuthz(bob, rm.createUser("robert", ""));
		assertEquals("[" + name + ":/trunk]\ncarl=rw\nrobert=r\n", read(authz));
		repo.removeUserAuthz(carl, "/trunk");
		assertEquals("[" + name + ":/trunk]\nrobert=r\n", read(authz));
		repo.removeUserAuthzAll(rm.createUser("robert", ""));
		// Removing the last user leaves the section header in place.
		assertEquals("[" + name + ":/trunk]\n", read(authz));
		try {
			repo.addUserAuthz(bob, Repository.Permission.r, "");
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage().startsWith("Error adding the user"));
		}
	}

	@Test
	public void authzEditsStayInTheirSection() throws Exception {
		String name = freshName();
		String authz = "/etc/apache2/" + name + ".authz";
		IRepository repo = created(name);
		IUser bob = rm.createUser("bob", "");
		repo.addUserAuthz(bob, Repository.Permission.r, "/trunk");
		repo.addUserAuthz(bob, Repository.Permission.r, "/tags");
		// Adding rw for bob on /trunk replaces his r line instead of adding a second one. Removing
		// /tags leaves that header empty.
		repo.addUserAuthz(bob, Repository.Permission.rw, "/trunk");
		repo.removeUserAuthz(bob, "/tags");
		assertEquals("[" + name + ":/trunk]\nbob=rw\n[" + name + ":/tags]\n",
				read(authz));
		// Un login contenido en otro ("bo" en "bob") o en las cabeceras ("t") sólo toca su propia línea.
		IUser t = rm.createUser("t", "");
		IUser bo = rm.createUser("bo", "");
		repo.addUserAuthz(t, Repository.Permission.w, "/trunk");
		repo.addUserAuthz(bo, Repository.Permission.r, "/trunk");
		assertEquals("[" + name + ":/trunk]\nbo=r\nt=w\nbob=rw\n[" + name + ":/tags]\n",
				read(authz));
		repo.modifyUserAuthz(t, rm.createUser("ted", ""));
		repo.removeUserAuthzAll(bo);
		assertEquals("[" + name + ":/trunk]\nted=w\nbob=rw\n[" + name + ":/tags]\n",
				read(authz));
	}

	@Test
	public void renamesFilesAndMovesTheStore() throws Exception {
		String name = freshName();
		String renamed = freshName();
		IRepository repo = created(name);
		repo.addUserAuthz(rm.createUser("bob", ""), Repository.Permission.r, "/trunk");
		// This login starts with the repository name followed by ".", so the expected file shows
		// that replaceNameAuthzFile renames only the section headers.
		repo.addUserAuthz(rm.createUser(name + ".dev", ""), Repository.Permission.r, "/trunk");
		// Every call here takes the new name first and the old one second.
		rm.changeNamePasswdFile(renamed, name);
		rm.changeNameAuthzFile(renamed, name);
		rm.replaceNameAuthzFile(renamed, name);
		rm.changePathRepository("/var/lib/svn/" + renamed, "/var/lib/svn/" + name);
		assertTrue(new File("/etc/apache2/" + renamed + ".passwd").exists());
		assertFalse(new File("/etc/apache2/" + name + ".passwd").exists());
		assertEquals("[" + renamed + ":/trunk]\n" + name + ".dev=r\nbob=r\n", read("/etc/apache2/" + renamed + ".authz"));
		assertTrue(new File("/var/lib/svn/" + renamed + "/format").exists());
		assertFalse(new File("/var/lib/svn/" + name).exists());
		try {
			// The store has already moved, so moving it again from the old path fails with mv's
			// error.
			rm.changePathRepository("/var/lib/svn/" + renamed + "-x", "/var/lib/svn/" + name);
			fail();
		} catch (IOException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("mv: "));
		}
	}
}
