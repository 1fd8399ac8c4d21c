package es.solnevan.team.svnadmin.model.ssh;

import com.trilead.ssh2.ChannelCondition;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.SCPClient;
import com.trilead.ssh2.Session;

import es.solnevan.team.svnadmin.model.IRepository;
import es.solnevan.team.svnadmin.model.IRepositoryManager;
import es.solnevan.team.svnadmin.model.IUser;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Esta clase implementa un gestor de repositorios ssh. Esta clase es la encargada de detectar
 * si hay algún repositorio o usuario definido en el sistema remoto.
 *
 */
public class RepositoryManager implements IRepositoryManager {
	private String dav_svn_conf_local;
	private Connection connection;
	private String password;
	private String serverDir;
	
	/**
	 * Crea un nuevo gestor de usuarios para repositorios subversion para un servidor remoto.
	 * @param connection Conexión SSH al servidor
	 * @param password Contraseña del usuario propietario del servidor
	 * @param serverDir Directorio local donde se encuentra almacenadas las réplicas de los datos del servidor
	 */
	public RepositoryManager(Connection connection, String password, String serverDir) {
		this.connection = connection;
		this.password = password;
		this.serverDir = serverDir;
		// Local copy of the remote dav_svn.conf, downloaded by SSHConnection.getFiles. All lookups
		// below read this copy, not the server. Example: serverDir "/tmp/h" gives
		// "/tmp/h/dav_svn.conf".
		dav_svn_conf_local = serverDir + "/dav_svn.conf";
	}
	
	/**
	 * Obtiene los datos de un repositorio y sus usuarios.
	 * @param nombre_repositorio
	 * @return Datos del repositorio y sus usuarios
	 * @throws IOException
	 */
	public IRepository getRepository(String nombre_repositorio) throws IOException{
		// Returns null when no exact "<Location name>" line exists. Otherwise it rereads the local
		// conf once for each lookup below.
		boolean exist = this.existRepository(nombre_repositorio);
		IRepository repository;
		if(exist){
			repository = new Repository(connection, this.password, this.serverDir);
			repository.setLocation(nombre_repositorio);
			repository.setAuthzFile(this.getAuthzFile(nombre_repositorio));
			// Authz, basic auth and requiredAlways are set unconditionally, whatever the conf
			// block actually contains.
			repository.setAuthz(true);
			repository.setBasicAuthFile(this.getBasicAuthFile(nombre_repositorio));
			repository.setBasicAuth(true);
			repository.setSvnPath(this.getSvnPath(nombre_repositorio));
			repository.setRequired(Repository.Required.requiredAlways);
			return repository;
		}
		else{
			return null;
		}
	}
	
	/**
	 * Obtiene la ruta del fichero de autenticación básica (AuthBasic) para un repositorio.
	 * @param location Nombre del repositorio
	 * @return Ruta del fichero de autenticación básica (AuthBasic) para un repositorio
	 * @throws IOException Si hay algún error al acceder al fichero remoto
	 */
	public String getBasicAuthFile(String location) throws IOException{
		String aux = "";
		String basic = "";
		boolean fin;
		BufferedReader lectura = new BufferedReader(new FileReader(dav_svn_conf_local));
		while ((aux = lectura.readLine()) != null){
			// The whole line must be exactly "<Location " + location + ">". Indentation, extra
			// spaces or a '#' anywhere on the line prevent a match.
			if(!aux.contains("#") && aux.equals("<Location " + location + ">")){
				//Estamos en la parte de la location buscada
				fin  = false;
				while(!fin){
					aux = lectura.readLine();
					if(!aux.contains("#")){
						if(aux.contains("AuthUserFile")){
							//Esta delante
							basic = aux.substring(aux.indexOf("/"));
							lectura.close();
							return basic;
						}
					}
					// The closing tag must also match exactly, with no indentation.
					if(aux.equals("</Location>")){
						fin = true;
					}
				}
			}
		}
		lectura.close();
		// An empty string means no matching block or no AuthUserFile inside it.
		return "";
	}

	/**
	 * Obtiene la ruta del fichero de autorización a nivel de ruta (SVNAccessAuth).
	 * @param nombre_repositorio
	 * @return Nombre del fichero de autorización del repositorio especificado
	 * @throws IOException Si hay algún error al acceder al fichero remoto (dav_svn.conf.local)
	 */
	public String getAuthzFile(String nombre_repositorio) throws IOException{
		BufferedReader lectura;
		String aux = "";
		String authz = "";
		boolean fin;
		try{
			lectura = new BufferedReader(new FileReader(dav_svn_conf_local));
			while ((aux = lectura.readLine()) != null){
				// Same exact-line match as getBasicAuthFile. The path is taken from the first '/'
				// of the AuthzSVNAccessFile line.
				if(!aux.contains("#") && aux.equals("<Location " + nombre_repositorio + ">")){
					//Estamos en la parte del repositorio buscada
					fin  = false;
					while(!fin){
						aux = lectura.readLine();
						if(!aux.contains("#")){
							if(aux.contains("AuthzSVNAccessFile")){
								//Esta delante
								authz = aux.substring(aux.indexOf("/"));
								lectura.close();
								return authz;
							}
						}
						if(aux.equals("</Location>")){
							fin = true;
						}
					}
				}
			}
			lectura.close();
			return "";
		}
		catch(IOException e){
			// Rethrown as a new IOException that carries only the original message.
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Obtiene un listado de todos los usuarios globales de todos los repositorios del servidor.
	 * @return Lista de todos los usuarios almacenados en el servidor
	 * @throws IOException Si hay algún error al acceder al fichero remoto (passwd o authz)
	 */
	public List<IUser> getUsers() throws IOException {
		boolean ok;
		//Cadena para el registro
		List<IUser> listUser = new ArrayList<IUser>();
		//Obtenemos el listado de repositorios
		List<String> listRepository = this.getRepositories();
		
		// Logins are deduplicated across repositories. The first repository listing a login keeps
		// its password, and order of first appearance is preserved. The inner scan makes this
		// quadratic in the number of users.
		for(String nameRepository : listRepository){
			//Obtenemos cada uno de los repositorios
			IRepository repository = this.getRepository(nameRepository);
			// getRepository can return null when a listed Location line is not an exact match, so
			// such entries are skipped.
			if(repository != null && repository.isBasicAuth()){
				//Tiene Basic Auth - obtenemos los distintos usuarios de cada uno
				for(IUser userObj : repository.getUsers()){
					ok = false;					
					// Copies are built with User(true), while createUser builds with User(false).
					IUser usuario = new User(true);
					usuario.setLogin(userObj.getLogin());
					usuario.setPass(userObj.getPass());
					for(IUser userObjNew: listUser){
						if(userObj.getLogin().equals(userObjNew.getLogin())){
							//Es el mismo, no lo aniadimos
							ok = true;
							break;
						}
					}
					//Si no se ha encontrado, lo guardamos
					if(!ok) listUser.add(usuario);
				}
			}
		}
		return listUser;
	}

	/**
	 * Obtiene el segmento de path del repositorio (/hola_mundo) por cada repositorio disponible en el dav_svn.conf del servidor remoto.
	 * @return Listado con todos los segmentos de path del repositorios almacenados en el servidor
	 * @throws IOException Si hay algún error al acceder al fichero remoto (dav_svn.conf.local)
	 */
	public List<String> getRepositories() throws IOException {
		List<String> listado = new ArrayList<String>();
		String aux = "";
		BufferedReader lectura = new BufferedReader(new FileReader(dav_svn_conf_local));
		while ((aux = lectura.readLine()) != null){
			if(!aux.contains("#")){
				//No esta comentado
				if(aux.contains("<Location")){
					//Repositorio dado de alta
					listado.add(aux.substring(aux.indexOf("/"), aux.indexOf(">")));
				}
			}
		}
		lectura.close();
		return listado;
	}

	/**
	 * Crea un nuevo objeto de tipo usuario.
	 * @param login Identificador del usuario
	 * @param pass Contraseña del usuario.
	 * @return Un usuario con el identificador (@login) y contraseña (@pass) proporcionados.
	 */
	public IUser createUser(String login, String pass) {
		// Built with User(false), unlike the copies produced by getUsers.
		IUser usuario= new User(false);
		usuario.setLogin(login);
		usuario.setPass(pass);
		return usuario;
	}

	/**
	 * Crea un tipo de objeto para representar a un repositorio.
	 * @param location Ruta del repositorio
	 * @param svnPath Ruta del almacén del sistema de ficheros donde se almacena el repositorio
	 * @param basicAuth Indica si el repositorio utiliza autenticación AuthBasic
	 * @param basicAuthFile Ruta del fichero passwd, con los usuarios que tienen acceso al repositorio y contraseñas en MD5
	 * @param authRequired Indica si se requiere la autenticación (AuthBasic) para todos los accesos o sólo para algunos
	 * @param authz Indica si se utiliza un fichero de autorización a nivel de ruta
	 * @param authzFile Ruta del fichero de autorización a nivel de ruta
	 * @return el objeto que representa el respositorio
	 */
	public IRepository createRepository(String location, String svnPath,
			boolean basicAuth, String basicAuthFile, Repository.Required authRequired,
			boolean authz, String authzFile) {
		// Only builds the object. Nothing is read from or written to the server here.
		Repository repo = new Repository(connection, this.password, this.serverDir);
		repo.setLocation(location);
		repo.setSvnPath(svnPath);
		repo.setBasicAuth(basicAuth);
		repo.setBasicAuthFile(basicAuthFile);
		repo.setRequired(authRequired);
		repo.setAuthz(authz);
		repo.setAuthzFile(authzFile);
		return repo;
	}
	
	/**
	 * Obtiene la ruta del almacén del repositorio en el sistema de ficheros del servidor remoto.
	 * @param location Nombre del repositorio a consultar
	 * @return Ruta real del almacén del repositorio en el servidor
	 * @throws IOException Si hay algún error al acceder al fichero remoto (dav_svn.conf.local)
	 */
	public String getSvnPath(String location) throws IOException{
		String aux = "";
		String svnPath = "";
		boolean fin;
		BufferedReader lectura = new BufferedReader(new FileReader(dav_svn_conf_local));
		while ((aux = lectura.readLine()) != null){
			if(!aux.contains("#") && aux.equals("<Location " + location + ">")){
				//Estamos en la parte de la location buscada
				fin  = false;
				while(!fin){
					aux = lectura.readLine();
					// Unlike the other lookups, lines with '#' inside the block are not skipped.
					if(aux.contains("SVNPath")){
						//Esta delante
						svnPath = aux.substring(aux.indexOf("/"));
						// Leaves only the inner loop. The outer scan goes on, so a later block
						// with the same header would overwrite the result.
						break;
					}
					if(aux.equals("</Location>")){
						fin = true;
					}
				}
			}
		}
		lectura.close();
		return svnPath;
	}

	/**
	 * Comprueba si existe un repositorio en el conf del servidor remoto.
	 * @param nombre_repositorio Ruta del repositorio en el servidor remoto
	 * @return Si existe un repositorio en el conf del servidor remoto
	 * @throws IOException Si hay algún error al acceder al fichero remoto (dav_svn.conf.local)
	 */
	public boolean existRepository(String nombre_repositorio) throws IOException{
		String aux = "";
		BufferedReader lectura = new BufferedReader(new FileReader(dav_svn_conf_local));
		boolean exist = false;
		while ((aux = lectura.readLine()) != null){
			// Same exact-line rule as the lookups: indentation or a '#' on the line means the
			// repository is not found.
			if(!aux.contains("#") && aux.equals("<Location " + nombre_repositorio + ">")){
				//Esta delante
				exist = true;
				break;
			}
		}
		lectura.close();
		
		return exist;
	}
	
	/**
	 * Cambia el nombre del fichero de autenticación basica (authBasic) en el servidor remoto y descarga el fichero renombrado.
	 * @param nameNew Nuevo nombre para el fichero de autenticación básica.
	 * @param nameOld Nombre anterior del fichero de autenticación básica.
	 */
	public void changeNamePasswdFile(String nameNew, String nameOld) throws IOException{
		//Cambiar el nombre del archivo
		Session session = connection.openSession();
		// Both paths are shell-quoted, so names with spaces or quotes reach mv as single
		// arguments. The SSH password is then written to the command's stdin for sudo.
		session.execCommand("sudo -S mv " + shellQuote("/etc/apache2/" + nameOld + ".passwd") + " "
				+ shellQuote("/etc/apache2/" + nameNew + ".passwd"));
		BufferedOutputStream stdin = new BufferedOutputStream(session.getStdin());
		stdin.write((this.password + "\n").getBytes());
		stdin.close();
		//read std err and out in case command failed
		String err = SSHConnection.readOutput(session.getStderr());
		String out = SSHConnection.readOutput(session.getStdout());
		
		// A non-zero exit aborts before the download, and the message carries both output streams.
		session.waitForCondition(ChannelCondition.EXIT_STATUS, 10000);
		if (session.getExitStatus() != 0) {
			//An error occurred
			throw new IOException("An error occurred when renaming the file" 
					+ " (mv command):\n\tErr: "+ err +"\n\tStdout: "+ out);
		}
		
		//Descargamos el nuevo archivo
		SCPClient scpClient = new SCPClient(connection);
		// Mirrors the remote layout: the renamed file lands in serverDir/etc/apache2, where
		// replaceNameAuthzFile and the lookups expect it.
		scpClient.get("/etc/apache2/" + nameNew + ".passwd", this.serverDir + "/etc/apache2");
		
		// Waits at most 10000 ms (10 s) for the exit status.
		int res = session.waitForCondition(ChannelCondition.EXIT_STATUS, 10000);
		if ((res & ChannelCondition.EXIT_STATUS) == 0) {
		      //A timeout occured
			throw new IOException("A timeout occured while reading the output.");
		}
		
		// Close the session
		session.close();
	}

	/**
	 * Cambia el nombre del fichero de autorización en el servidor remoto y descarga el fichero renombrado.
	 * @param nameNew Nuevo nombre para el fichero de autorización.
	 * @param nameOld Nombre anterior del fichero de autorización.
	 */
	public void changeNameAuthzFile(String nameNew, String nameOld) throws IOException {
		Session session = connection.openSession();
		//Cambiar el nombre del archivo
		session.execCommand("sudo -S mv " + shellQuote("/etc/apache2/" + nameOld + ".authz") + " "
				+ shellQuote("/etc/apache2/" + nameNew + ".authz"));
		BufferedOutputStream stdin = new BufferedOutputStream(session.getStdin());
		stdin.write((this.password + "\n").getBytes());
		stdin.close();
		//read std err and out in case command failed
		String err = SSHConnection.readOutput(session.getStderr());
		String out = SSHConnection.readOutput(session.getStdout());
		
		session.waitForCondition(ChannelCondition.EXIT_STATUS, 10000);
		if (session.getExitStatus() != 0) {
			//An error occurred
			throw new IOException("An error occurred when renaming the file" 
					+ " (mv command):\n\tErr: "+ err +"\n\tStdout: "+ out);
		}
		
		//Descargamos el nuevo archivo
		SCPClient scpClient = new SCPClient(connection);
		// replaceNameAuthzFile reads this downloaded copy under the new name, so this rename must
		// come first.
		scpClient.get("/etc/apache2/" + nameNew + ".authz", this.serverDir + "/etc/apache2");
		
		int res = session.waitForCondition(ChannelCondition.EXIT_STATUS, 10000);
		if ((res & ChannelCondition.EXIT_STATUS) == 0) {
		      //A timeout occured
			throw new IOException("A timeout occured while reading the output.");
		}
		
		// Close the session
		session.close();
	}
	
	/**
	 * Cambia la ruta del fichero de almacén del repositorio.
	 * @param pathNew Ruta nueva.
	 * @param pathOld Ruta anterior.
	 * @throws IOException 
	 */
	public void changePathRepository(String pathNew,String pathOld) throws IOException{
		//Cambiar el nombre del archivo
		Session session = connection.openSession();
		// Moves the repository store itself. The conf paths are not changed here.
		session.execCommand("sudo -S mv " + shellQuote(pathOld) + " " + shellQuote(pathNew));
		BufferedOutputStream stdin = new BufferedOutputStream(session.getStdin());
		stdin.write((this.password + "\n").getBytes());
		stdin.close();
		//read std err and out in case command failed
		String err = SSHConnection.readOutput(session.getStderr());
		String out = SSHConnection.readOutput(session.getStdout());
		
		session.waitForCondition(ChannelCondition.EXIT_STATUS, 10000);
		if (session.getExitStatus() != 0) {
			//An error occurred
			throw new IOException("An error occurred when renaming the file" 
					+ " (mv command):\n\tErr: "+ err +"\n\tStdout: "+ out);
		}
		
		int res = session.waitForCondition(ChannelCondition.EXIT_STATUS, 10000);
		if ((res & ChannelCondition.EXIT_STATUS) == 0) {
		      //A timeout occured
			throw new IOException("A timeout occured while reading the output.");
		}
		
		// Close the session
		session.close();
	}

	/**
	 * Reemplaza en el fichero autz del repositorio actual todas las ocurrencias del nombre de path "nameOLD" por 
	 * "nameNEW" en las cabeceras de sección ([nameOLD:/rama]); los logins de los usuarios no cambian.
	 * @param nameNew Nombre del path actual en el que estan situadas las entradas a modificar.
	 * @param nameOld Nombre del repositorio.
	 * @return Valor booleano indicando si no ha podido realizar las entradas.
	 * @throws IOException Si hay algún error al acceder al servidor o comandos del sistema están mal formados.
	 */
	public boolean replaceNameAuthzFile(String nameNew, String nameOld) throws IOException {
		// Reads the file under the new name, so changeNameAuthzFile must already have renamed and
		// downloaded it.
		BufferedReader lectura = new BufferedReader(new FileReader(this.serverDir+"/etc/apache2/"+nameNew+".authz"));
		String aux = "";
		String contenido = "";
		boolean existe = false;
		
		while ((aux = lectura.readLine()) != null){
			// Lines are rejoined with "\n", so the result always ends in a newline and any CR line
			// endings are dropped.
			contenido += aux + "\n";
		}
		
		//Lo reemplazamos
		contenido = contenido.replace("[" + nameOld + ":", "[" + nameNew + ":");
		lectura.close();
		
		//Escribimos en el fichero
		BufferedWriter out= new BufferedWriter(new FileWriter(this.serverDir+"/etc/apache2/"+nameNew+".authz"));
		out.write(contenido);
		out.close();
		
		//Subimos el fichero
		SSHConnection.upLoad(this.connection, this.password, nameNew + ".authz", this.serverDir+"/etc/apache2", "/etc/apache2");
		
		// Never set to true, so this always returns false.
		return existe;
	}
	
	private static String shellQuote(String value) {
		// Wraps the value in single quotes and turns each embedded quote into '\''. Example: it's
		// becomes 'it'\''s'.
		return "'" + value.replace("'", "'\\''") + "'";
	}
}
