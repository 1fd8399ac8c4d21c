package es.solnevan.team.svnadmin.model.ssh;

import com.trilead.ssh2.ChannelCondition;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.SCPClient;
import com.trilead.ssh2.Session;

import es.solnevan.team.svnadmin.model.IRepositoryManager;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Clase que implementa la conexión SSH (incluida la autenticación) y adquisición del gestor de ficheros.
 * 
 */
public class SSHConnection {
	private Connection connection;
	private IRepositoryManager rm;
	private String serverDir;

	/**
	 * Abre una conexión al servidor y devuelve el gestor de permisos de usuario.
	 * @param host Host del servidor.
	 * @param port Puerto 
	 * @param user Usuario
	 * @param pass Contraseña del usuario
	 * @param path Directorio local donde guardar las réplicas de los ficheros del servidor
	 * @return Respositorio de usuarios/permisos.
	 * @throws IOException Cualquier error en la conexión o al leer algún fichero.
	 */
	public IRepositoryManager open(String host, int port, String user, String pass, String path) 
			throws IOException {
		try {
			connection = new Connection(host, port);
			connection.connect();
			//Autenticamos al usuario con contraseña
			boolean isAuthenticated = connection.authenticateWithPassword(user, pass);
			if (!isAuthenticated) {
				throw new IOException("Authentication failed.");
			}
			
			//Cogemos la ruta donde guardar los recursos
			serverDir = path+"/"+host;
			//Creamos el directorio (si no existe)
			File dir = new File(serverDir);
			dir.mkdir();
			
			//Creamos el gestor de permisos
			rm = new RepositoryManager(connection, pass, serverDir);
			
			//Obtenemos los directorios y descargamos los ficheros al directorio correspondiente
			this.getFiles();
			
			return rm;
		} catch (Exception e) {
			// Every failure, including authentication, surfaces as an IOException with only the
			// message kept.
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Cierra la conexión con el servidor.
	 */
	public void close() {
		// Requires a prior open; before that, connection is null.
		connection.close();
	}
	
	/**
	 * Obtiene todos los ficheros necesarios para el gestor de recursos (passwd, dav_svn y authz).
	 * @throws IOException Si hay algún error al acceder al servidor.
	 */
	public void getFiles() throws IOException{
		//Cliente SCP para descargar los ficheros
		SCPClient scp = new SCPClient(connection);
		
		//Podemos encontrar todos los ficheros - con la Location
		scp.get("/etc/apache2/mods-available/dav_svn.conf", serverDir);
		
		//Obtenemos todos los repositorios que tenemos
		for(String rp : rm.getRepositories()){
			//Obtenemos el nombre del fichero asociado y su ruta en el servidor
			String basicAuthFile = rm.getBasicAuthFile(rp);
			//Obtenemos el path completo
			final File basicAuthFileDir = new File(serverDir, basicAuthFile.substring(0, basicAuthFile.lastIndexOf("/")));
			//Lo creamos
			basicAuthFileDir.mkdirs();
			//Lo descargamos
			scp.get(basicAuthFile, basicAuthFileDir.getAbsolutePath());
			
			//Lo mismo para el fichero de autorización, si el repositorio lo usa
			String authzFile = rm.getAuthzFile(rp);
			if (authzFile.equals("")) continue;
			final File authzFileDir = new File(serverDir, authzFile.substring(0, authzFile.lastIndexOf("/")));
			authzFileDir.mkdirs();
			scp.get(authzFile, authzFileDir.getAbsolutePath());
		}
	}
	
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}
	
	static String readOutput(final InputStream inputStream) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			// Lines are joined with no separator, so "a\nb" becomes "ab".
			sb.append(line);
		}
		br.close();
		return sb.toString();
	}
	
	public static void upLoad(Connection connection, String password, String nameFile, String localPath, String remotePath) throws IOException{
		//Subimos el archivo al directorio personal remoto
		SCPClient scpClient = new SCPClient(connection);
		// The file goes first to the remote home directory and is then moved into place with sudo.
		scpClient.put(localPath + "/" + nameFile, "~");
		
		//Creamos la sesion
		Session session = connection.openSession();
		
		//Movemos el archivo a su ruta definitiva
		// The trailing '/' makes mv fail on a missing directory instead of renaming the file to it.
		session.execCommand("sudo -S mv ~/" + shellQuote(nameFile) + " " + shellQuote(remotePath + "/"));
		BufferedOutputStream stdin = new BufferedOutputStream(session.getStdin());
		stdin.write((password + "\n").getBytes());
		stdin.close();
		// A timeout or a non-zero exit status from mv stops the upload before chown and chmod.
		int res = session.waitForCondition(ChannelCondition.EXIT_STATUS, 10000);
		if ((res & ChannelCondition.EXIT_STATUS) == 0) {
		    //A timeout occured
			throw new IOException("A timeout occured while reading the output.");
		}
		if (session.getExitStatus() != 0) {
			throw new IOException("An error occurred when moving the file (mv command):\n\tErr: " + readOutput(session.getStderr()));
		}
		session.close();
		
		//Volvemos a abrir la sesion
		session = connection.openSession();
		//Dueño y grupo
		session.execCommand("sudo -S chown root:root " + shellQuote(remotePath + "/" + nameFile));
		stdin = new BufferedOutputStream(session.getStdin());
		stdin.write((password + "\n").getBytes());
		stdin.close();
		res = session.waitForCondition(ChannelCondition.EXIT_STATUS, 10000);
		if ((res & ChannelCondition.EXIT_STATUS) == 0) {
		    //A timeout occured
			throw new IOException("A timeout occured while reading the output.");
		}
		session.close();
		
		//Volvemos a abrir la sesion
		session = connection.openSession();
		//Permisos
		session.execCommand("sudo -S chmod 644 " + shellQuote(remotePath + "/" + nameFile));
		stdin = new BufferedOutputStream(session.getStdin());
		stdin.write((password + "\n").getBytes());
		stdin.close();
		res = session.waitForCondition(ChannelCondition.EXIT_STATUS, 10000);
		if ((res & ChannelCondition.EXIT_STATUS) == 0) {
		    //A timeout occured
			throw new IOException("A timeout occured while reading the output.");
		}
		// Close the session
		session.close();
	}
}
