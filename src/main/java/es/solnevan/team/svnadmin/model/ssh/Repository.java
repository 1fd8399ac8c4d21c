/*
 * Manages one Subversion repository served by Apache on a remote host reached over an SSH
 * Connection. It keeps local copies of the Apache config (dav_svn.conf), the htpasswd user file
 * and the authz file under serverDir. Most methods edit a local copy line by line and push it back
 * with SSHConnection.upLoad. The others run sudo commands remotely (svnadmin, chown, htpasswd,
 * apache2ctl), each on a fresh Session that gets the password as its first stdin line, and pull
 * the changed user file back by SCP. Location, svnPath, basicAuthFile and authzFile must be set
 * before these methods, since every path is built from them.
 */
package es.solnevan.team.svnadmin.model.ssh;

import com.trilead.ssh2.ChannelCondition;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.SCPClient;
import com.trilead.ssh2.Session;

import es.solnevan.team.svnadmin.model.IBranchPermission;
import es.solnevan.team.svnadmin.model.IRepository;
import es.solnevan.team.svnadmin.model.IUser;
import es.solnevan.team.svnadmin.model.IUserBranch;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Repository implements IRepository{
	
	//Path en svn
	private String svnPath;
	//Location en servidor apache
	private String location;
	
	/**
	 * When false, existUser(IUser) answers false without reading the user file.
	 */
	private boolean basicAuth;
	/**
	 * Gates the AuthzSVNAccessFile line in registerRepository, the empty authz file in
	 * createRepository, and existBranch.
	 */
	private boolean authz;
	private Required required;
	/**
	 * Absolute path of the authz file on the remote host; its local copy lives at serverDir
	 * followed by this path.
	 */
	private String authzFile;
	/**
	 * Absolute path of the htpasswd file on the remote host, mirrored locally under serverDir the
	 * same way.
	 */
	private String basicAuthFile;
	/**
	 * Local copy of the Apache config; it is always uploaded to /etc/apache2/mods-available as
	 * dav_svn.conf.
	 */
	private String dav_svn_conf_local;
	/**
	 * Shared by every Session and SCPClient opened here, so it must already be connected and
	 * authenticated.
	 */
	Connection connection;
	/**
	 * Fed to each sudo -S command on stdin and passed to every upload.
	 */
	String password;
	private String serverDir;
	/**
	 * The constant's name is what gets written after '=' in an authz line, for example "alice=rw".
	 */
	public enum Permission{ r, w, rw }
	
	public enum Required {requiredAlways, requiredCommit, notRequired}
	
	/**
	 * Only dav_svn_conf_local is derived here: with serverDir "/tmp/srv" it becomes
	 * "/tmp/srv/dav_svn.conf"; every other path stays null until its setter runs.
	 */
	public Repository(Connection connection, String password, String serverDir){
		this.connection = connection;
		this.password = password;
		this.serverDir = serverDir;
		dav_svn_conf_local = serverDir+"/dav_svn.conf";
	}
	
	//Entrecomilla un argumento para el shell remoto
	private static String shellQuote(String arg){
		// Wraps the argument in single quotes and turns each embedded quote into '\'' (close,
		// escaped quote, reopen), so it's becomes 'it'\''s'; String.valueOf turns null into the
		// text null.
		return "'"+String.valueOf(arg).replace("'", "'\\''")+"'";
	}
	
	@Override
	public boolean isAuthz() {
		return authz;
	}


	@Override
	public void setAuthz(boolean authz) {
		this.authz = authz;
	}


	@Override
	public boolean isBasicAuth() {
		return basicAuth;
	}


	@Override
	public void setBasicAuth(boolean basicAuth) {
		this.basicAuth = basicAuth;
	}


	@Override
	public String getName(){
		// Takes the text after the last '/', so "/svn/proj" gives "proj"; a location without '/'
		// is returned whole because lastIndexOf gives -1 and the start becomes 0.
		return location.substring(location.lastIndexOf("/")+1);
	}
	
	@Override
	public String getLocation(){
		return location;
	}

	@Override
	public void setLocation(String location){
		this.location = location;
	}

	@Override
	public String getSvnPath(){
		return svnPath;
	}
		
	@Override
	public void setSvnPath(String svnPath){
		this.svnPath = svnPath;
	}
	
	@Override
	public Required getRequired(){
		return required;
	}
		
	@Override
	public void setRequired(Required required){
		this.required = required;
	}
		
	@Override
	public void createRepository() throws IOException {
		Session session;
		try{
			session = connection.openSession();

			session.execCommand("sudo -S svnadmin create " + shellQuote(getSvnPath()));
			BufferedOutputStream out = new BufferedOutputStream(session.getStdin());
			out.write((password+"\n").getBytes());
			// Closing stdin after the password line lets sudo see end of input instead of waiting
			// for more.
			out.close();
			String svnadminCreateCmdErrResponse = SSHConnection.readOutput(session.getStderr());
			String svnadminCreateCmdResponse = SSHConnection.readOutput(session.getStdout());
			// The exit status can arrive after both streams end, so it is awaited before the check.
			// A nonzero status aborts before the EOF wait and before the ownership change.
			session.waitForCondition(ChannelCondition.EXIT_STATUS, 10000);
			if (session.getExitStatus()!=0)
				throw new IOException("An error occurred when invoking svnadmin create:"+
							 "\n\tErr: "+svnadminCreateCmdErrResponse+
							 "\n\tStdout:"+svnadminCreateCmdResponse);
			//Timeout(10seg) comprobando el caracter EOF
			int timeout= 10000;	
			int result=session.waitForCondition(ChannelCondition.EOF, timeout);
			if ((result & ChannelCondition.EOF)==0)
				throw new IOException("A timeout occured while reading the output.");
			
			// The first session is closed before the chown session is opened on the same
			// connection.
			session.close();			
			
			session = connection.openSession();
			
			// Gives the new repository tree, recursively, to the www-data user and group.
			session.execCommand("sudo -S chown -R www-data:www-data " + shellQuote(getSvnPath()));
			out = new BufferedOutputStream(session.getStdin());
			out.write((password+"\n").getBytes());
			out.close();
			String chownCmdErrResponse = SSHConnection.readOutput(session.getStderr());
			String chownCmdResponse = SSHConnection.readOutput(session.getStdout());
			session.waitForCondition(ChannelCondition.EXIT_STATUS, timeout);
			if (session.getExitStatus()!=0)
				throw new IOException("An error occurred when invoking svnadmin create:"+
										"\n\tErr: "+chownCmdErrResponse+
										"\n\tStdout: "+chownCmdResponse);
			
			result=session.waitForCondition(ChannelCondition.EOF, timeout);
			if ((result & ChannelCondition.EOF)==0)
				throw new IOException("A timeout occured while reading the output.");
			
			session.close();

			//Crea directorios si no existen localmente
			File basicAuthFileDir=new File(serverDir, basicAuthFile.substring(0, basicAuthFile.lastIndexOf("/")));
			// The directory part of basicAuthFile is recreated under serverDir: with serverDir
			// "/tmp/srv" and basicAuthFile "/etc/apache2/passwd/users" this is
			// /tmp/srv/etc/apache2/passwd.
			if (!basicAuthFileDir.exists()){
				basicAuthFileDir.mkdirs();
			}
			//Creo archivo usuarios local vacio
			BufferedWriter filePass = new BufferedWriter(new FileWriter(serverDir+getBasicAuthFile()));
			// Opening the FileWriter already created or truncated the file to zero bytes, so
			// closing it at once leaves an empty user file for htpasswd to fill later.
			filePass.close();
			//Subir al servidor archivo creado
			SSHConnection.upLoad(connection, password, this.getBasicAuthFile().substring(this.getBasicAuthFile().lastIndexOf("/")),
								serverDir+this.getBasicAuthFile().substring(0, this.getBasicAuthFile().lastIndexOf("/")),
								this.getBasicAuthFile().substring(0, this.getBasicAuthFile().lastIndexOf("/")));
			// The authz file goes through the same steps: directory, empty local file, upload into
			// its remote parent directory.
			if (isAuthz()) {
				File authzFileDir=new File(serverDir, authzFile.substring(0, authzFile.lastIndexOf("/")));
				if (!authzFileDir.exists()){
					authzFileDir.mkdirs();
				}
				//Creo fichero de autorizaciones local vacio
				BufferedWriter ficheroAuthz = new BufferedWriter(new FileWriter(serverDir+getAuthzFile()));
				ficheroAuthz.close();
				//Subir al servidor el fichero de autorizaciones creado
				SSHConnection.upLoad(connection, password, this.getAuthzFile().substring(this.getAuthzFile().lastIndexOf("/")+1),
									serverDir+"/"+this.getAuthzFile().substring(0, this.getAuthzFile().lastIndexOf("/")),
									this.getAuthzFile().substring(0, this.getAuthzFile().lastIndexOf("/")));
			}
		}
		catch (Exception e){
			// Any exception, including runtime ones from null paths, is rethrown as an IOException
			// carrying only the original message.
			throw new IOException("Error creating the repository: "+e.getMessage());
		}
	}


	@Override
	public void deleteRepository() throws IOException {
		try{
			
			BufferedReader reader = new BufferedReader(new FileReader(dav_svn_conf_local));
			String aux = "";
			String result = "";
			while( (aux=reader.readLine())!=null){
				// Lines containing '#' never match, and the match is exact with no trimming, so
				// the header must look as registerRepository writes it.
				if (!aux.contains("#")  && aux.equals("<Location "+getLocation()+">")) {
					boolean fin = false;
					while (!fin){
						aux=reader.readLine();
						if (aux.equals("</Location>")) {
							fin = true;
						}
					}
					aux=reader.readLine();
				}
				if (aux!=null) {
					result+= aux+"\n";
				}
			}
			reader.close();
			// The whole file is rewritten from the collected text, not edited in place.
			BufferedWriter out = new BufferedWriter(new FileWriter(dav_svn_conf_local));
			out.write(result);
			out.close();
			
			// The remote config is replaced, but Apache only rereads it after commit.
			SSHConnection.upLoad(connection, password, 
					"dav_svn.conf", serverDir,"/etc/apache2/mods-available");
			
		}		
		catch(IOException e){
			throw new IOException("Error deleting the repository: "+e.getMessage());		
		}
	}

	@Override
	public void registerRepository() throws IOException {
		try{
			//Check if the repository already exists
			if (existRepository()) {
				throw new IOException("Repository with that name already exists, please choose another one");
			}
			
			// For location "/svn/proj" the block starts with "<Location /svn/proj>" and ends with
			// "</Location>" and a blank line, the layout deleteRepository and existRepository look
			// for.
			StringBuilder result = new StringBuilder("");
			result.append("<Location "+getLocation()+">"+"\n");
			result.append("DAV svn\n");
			result.append("SVNPath "+getSvnPath()+"\n");
			result.append("AuthType Basic\n");
			result.append("AuthName \"Subversion Repository "+getName()+"\""+"\n");
			result.append("AuthUserFile "+getBasicAuthFile()+"\n");
			result.append("Require valid-user\n");
			if (isAuthz()) result.append("AuthzSVNAccessFile "+getAuthzFile()+"\n");
			result.append("</Location>"+"\n\n");
			// Opened in append mode, so existing Location blocks are left untouched.
			BufferedWriter out = new BufferedWriter(new FileWriter(dav_svn_conf_local, true));
			out.write(result.toString());
			out.close();
		
			SSHConnection.upLoad(connection, password, 
					"dav_svn.conf", serverDir,"/etc/apache2/mods-available");
					
		}		
		catch(IOException e){
			throw new IOException("Error registering the repository: "+e.getMessage());		
		}		
	}

	@Override
	public List<String> getUsersNames() throws IOException {
		try{
			List<String> result = new ArrayList<String>();
			
			BufferedReader reader = new BufferedReader(new FileReader(
								serverDir+"/"+getBasicAuthFile()));
			String aux ="";
			while((aux=reader.readLine())!=null){
				if (!aux.contains("#")) result.add(aux.substring(0,aux.indexOf(":")));
			}
			reader.close();
			return result;
		}
		catch(IOException e){
			throw new IOException("Error showing users: "+e.getMessage());
		}
	}
	
	
	@Override
	public List<IUser> getUsers() throws IOException {
		try{
			List<IUser> result = new ArrayList<IUser>();
			
			BufferedReader reader = new BufferedReader(new FileReader(
								serverDir+"/"+getBasicAuthFile()));
			String aux ="";
			while((aux=reader.readLine())!=null){
				if (!aux.contains("#")){
					IUser u = new User(true);
					u.setLogin(aux.substring(0,aux.indexOf(":")));
					u.setPass(aux.substring(aux.indexOf(":")+1));
					result.add(u);
				}
			}
			reader.close();
			
			return result;
		}
		catch(IOException e){
			throw new IOException("Error showing users with password: "+e.getMessage());
		}		
	}

	
	/**
	 * Linear search for the first entry whose user equals the name; returns its index or -1.
	 */
	private int existUser (List<IUserBranch> list, String user) throws IOException{
		int pos =-1;
		int i=-1;
		for (IUserBranch u : list){
			pos++;
			if (u.getUser().equals(user)) {
				i=pos;
				break;
			}
		}
		return i;
	}
	
	
	/**
	 * Indica si la línea "login=permiso" del fichero authz es la del login dado (el texto antes de '=').
	 */
	private static boolean isUserLine(String line, String login) {
		// "alice = rw" matches login "alice" because the key is trimmed; "alice2=r" does not, and
		// a header such as "[proj:/]" has no '=' so it is never a user line.
		return line.contains("=") && line.substring(0, line.indexOf("=")).trim().equals(login);
	}
	
	@Override
	public List<IUserBranch> getUsersBranches() throws IOException {
		try{
			List<IUserBranch> result = new ArrayList<IUserBranch>();
			
			BufferedReader reader = new BufferedReader(new FileReader(
								serverDir+"/"+getAuthzFile()));
			String aux ="";
			while((aux=reader.readLine())!=null){
				if (!aux.contains("#")){
					// Keys are taken untrimmed here, unlike isUserLine, so this expects lines in
					// the plain "login=perm" form.
					if (aux.contains("=")) {
						String user = aux.substring(0,aux.indexOf("="));
						// Deduplication keeps one entry per user even when the user appears in
						// several sections.
						if (existUser(result, user)==-1) {
							IUserBranch u = new UserBranch();
							u.setUser(aux.substring(0,aux.indexOf("=")));
							result.add(u);
						}
					}
				}
			}
			
			reader.close();
		
			reader = new BufferedReader(new FileReader(
					serverDir+"/"+getAuthzFile()));
			// Lines before any section header get the empty branch.
			String branch="";
			while((aux=reader.readLine())!=null){
				if (!aux.contains("#")){
					if (aux.contains(":")) {
						// A header "[proj:/trunk]" yields "/trunk": the text between the first ':'
						// and the last ']', slash included.
						branch = aux.substring(aux.indexOf(":")+1,aux.lastIndexOf("]"));
					}
					if (aux.contains("=")) {
						String user = aux.substring(0,aux.indexOf("="));
						String permission = aux.substring(aux.indexOf("=")+1);
						for (IUserBranch u2 : result) {
							if (u2.getUser().equals(user)) {
								IBranchPermission b = new BranchPermission();
								b.setBranch(branch);
								// A value other than r, w or rw leaves setPermission uncalled for
								// that entry.
								if (permission.equals("r")) b.setPermission(Permission.r); 
								if (permission.equals("w")) b.setPermission(Permission.w); 
								if (permission.equals("rw")) b.setPermission(Permission.rw); 
								u2.getListBranchPermission().add(b);
							}
						}
					}
				}
			}

			
			reader.close();

			

			
			return result;
		}
		catch(IOException e){
			throw new IOException("Error reading authorization file: "+e.getMessage());
		}		
	}
	@Override
	public void removeUser(IUser user) throws IOException {
		try{
			
			Session session = connection.openSession();
			session.execCommand("sudo -S htpasswd -D "+shellQuote(getBasicAuthFile())+" "+shellQuote(user.getLogin()));
			BufferedOutputStream out = new BufferedOutputStream(session.getStdin());
			out.write((password+"\n").getBytes());
			out.close();
			String stderr = SSHConnection.readOutput(session.getStderr());
			String stdout = SSHConnection.readOutput(session.getStdout());
			
			session.waitForCondition(ChannelCondition.EXIT_STATUS, 10000);
			if (session.getExitStatus()!=0)
				throw new IOException("Error when invoking htpasswd:"+
							 "\n\tErr: "+stderr+
							 "\n\tStdout: "+stdout);
			
			SCPClient scpClient = new SCPClient(connection);
			// The file is copied into the local directory that mirrors its remote parent, for
			// example serverDir + "/etc/apache2/passwd".
			scpClient.get(getBasicAuthFile(), serverDir+getBasicAuthFile()
					.substring(0, getBasicAuthFile().lastIndexOf("/")));

			
			//Timeout(10seg) comprobando el caracter EOF
			int timeout= 10000;	
			int result=session.waitForCondition(ChannelCondition.EOF, timeout);
			if ((result & ChannelCondition.EOF)==0)
				throw new IOException("A timeout occured while reading the output.");
				
			session.close();

		}
		catch(IOException e){
			throw new IOException("Error deleting the user: "+e.getMessage());
		}		
	}
	
	@Override
	public void registerUser(IUser user) throws IOException {
		try{
			
			Session session = connection.openSession();
			String flags = "";
			// -b takes the password from the command line; adding -p stores it as given, for a
			// value that is already a hash.
			if (user.isPassEncrypted()) flags="-bp";
			else flags="-b";	
			session.execCommand("sudo -S htpasswd "+flags+" "+shellQuote(getBasicAuthFile())+" "+shellQuote(user.getLogin())+" "+shellQuote(user.getPass()));
			BufferedOutputStream out = new BufferedOutputStream(session.getStdin());
			out.write((password+"\n").getBytes());
			out.close();
			String stderr = SSHConnection.readOutput(session.getStderr());
			String stdout = SSHConnection.readOutput(session.getStdout());
			
			session.waitForCondition(ChannelCondition.EXIT_STATUS, 10000);
			if (session.getExitStatus()!=0)
				throw new IOException("Error when invoking htpasswd:"+
							 "\n\tErr: "+stderr+
							 "\n\tStdout: "+stdout);
			SCPClient scpClient = new SCPClient(connection);
			scpClient.get(getBasicAuthFile(), serverDir+getBasicAuthFile()
					.substring(0, getBasicAuthFile().lastIndexOf("/")));
			//Timeout(10seg) comprobando el caracter EOF
			int timeout= 10000;	
			int result=session.waitForCondition(ChannelCondition.EOF, timeout);
			if ((result & ChannelCondition.EOF)==0)
				throw new IOException("A timeout occured while reading the output.");
			session.close();
			
		}
		catch(IOException e){
			throw new IOException("Error registering the user: "+e.getMessage());
		}		
	}
		
	@Override
	public void commit() throws IOException {
		try{			
			Session session = connection.openSession();
			session.execCommand("sudo -S apache2ctl graceful");
			
			BufferedOutputStream out = new BufferedOutputStream(session.getStdin());
			out.write((password+"\n").getBytes());
			out.close();
			String stderr = SSHConnection.readOutput(session.getStderr());
			String stdout = SSHConnection.readOutput(session.getStdout());
			
			session.waitForCondition(ChannelCondition.EXIT_STATUS, 10000);
			if (session.getExitStatus()!=0)
				throw new IOException("Error when invoking apache2ctl:"+
							 "\n\tErr: "+stderr+
							 "\n\tStdout: "+stdout);
			int timeout= 10000;	
			int result=session.waitForCondition(ChannelCondition.EOF, timeout);
			if ((result & ChannelCondition.EOF)==0)
				throw new IOException("A timeout occured while reading the output.");

			
			session.close();
			
		}
		catch(IOException e){
			throw new IOException("Error rebooting apache: "+e.getMessage());
		}
	}	
			
	@Override
	public boolean existRepository() throws IOException {
		try{
			BufferedReader reader = new BufferedReader(new FileReader(dav_svn_conf_local));
			String aux = "";
			boolean exist = false;
			while( (aux=reader.readLine())!=null){
				if (aux.contains("#")) continue;
				if (aux.equals("<Location "+getLocation()+">")) {
					exist = true;
					break;
				}
			}
			reader.close();
			return exist;
		}		
		catch(IOException e){
			throw new IOException("Error reading apache configuration file: "+e.getMessage());
		}
	}	

	private boolean existBranch(String branch) throws IOException{
		// Without authz there is no file to search, so every branch counts as absent.
		if (!isAuthz()) return false;
		try{
			BufferedReader reader = new BufferedReader(new FileReader(
									serverDir+"/"+getAuthzFile()));
			String aux = "";
			boolean exist = false;
			while( (aux=reader.readLine())!=null){
				if (aux.contains("#")) continue;
				// With name "proj", branch "trunk" is looked up as "[proj:/trunk]" and branch ""
				// as "[proj:/]".
				if (aux.equals("["+getName()+":/"+branch+"]")) {
					exist = true;
					break;
				}
			}
			reader.close();
			return exist;
		}		
		catch(IOException e){
			throw new IOException("Error reading authorization file: "+e.getMessage());
		}
	}

	
	@Override
	public void addUserAuthz(IUser user, Permission permission, String branch) throws IOException {
		try{

			// "/" becomes "", "/trunk" becomes "trunk", and "trunk" is kept; an empty branch makes
			// substring throw, which is caught and rethrown as IOException.
			if (branch.substring(0, 1).equals("/")) {
				if (branch.length()==1) branch="";
				else branch=branch.substring(1);
			}
			if (existBranch(branch)) {
				BufferedReader reader = new BufferedReader(new FileReader(
						serverDir+"/"+getAuthzFile()));
				// The slash is put back because removeUserAuthz strips it again; that call removes
				// the login's line from this section and uploads the file.
				removeUserAuthz(user, "/"+branch);
				String aux="";
				String result="";
				while((aux=reader.readLine())!=null){
					if (aux.contains("#")) { result+=aux+"\n"; continue; }
					if (aux.equals("["+getName()+":/"+branch+"]")) {
						result+=aux+"\n";
						// The new line goes right after the section header.
						result+=user.getLogin()+"="+permission.toString()+"\n";
						continue;
					}
					result+= aux+"\n";
				}
				reader.close();
				
				BufferedWriter out = new BufferedWriter(new FileWriter(
										serverDir+"/"+getAuthzFile()));
				out.write(result);
				out.close();
			}
			else {
				String result="";
				// A new section is appended, for example "[proj:/trunk]" followed by "alice=rw".
				result+="["+getName()+":/"+branch+"]"+"\n";
				result+=user.getLogin()+"="+permission.toString()+"\n";
				BufferedWriter out = new BufferedWriter(new FileWriter(
														serverDir+"/"+getAuthzFile(), true));
				out.write(result);
				out.close();
			}

			// Uploads the file name after the last '/' from serverDir + "/" + its parent into that
			// same parent directory on the host.
			SSHConnection.upLoad(connection, password, 
					this.getAuthzFile().substring(this.getAuthzFile().lastIndexOf("/")+1),
					serverDir+"/"+this.getAuthzFile().substring(0, this.getAuthzFile().lastIndexOf("/")),
					this.getAuthzFile().substring(0, this.getAuthzFile().lastIndexOf("/")));
			
		}
		catch(Exception e){
			throw new IOException("Error adding the user to the authorization file: "+e.getMessage());
		}
	}


	@Override
	public void removeUserAuthz(IUser user, String branch) throws IOException {
		
		try{
			
			if (branch.substring(0, 1).equals("/")) {
				if (branch.length()==1) branch="";
				else branch=branch.substring(1);
			}
			BufferedReader reader = new BufferedReader(new FileReader(
																								serverDir+"/"+getAuthzFile()));
			String aux="";
			String result="";
			// Tracks whether the current section is the target; any line containing '[' starts a
			// new section and resets it.
			boolean esRama=false;
			while((aux=reader.readLine())!=null){
				if (aux.contains("#")) { result+=aux+"\n"; continue; }
				if (aux.contains("[")) {
					if (aux.equals("["+getName()+":/"+branch+"]")) esRama=true;
					else esRama=false;
					result+=aux+"\n";
					continue;
				}
				if (!esRama) {
					result+=aux+"\n";
					continue;
				}
				
				// A line is dropped when the text before its '=' is the login. Lines with '#' are
				// kept as they are.
				if (isUserLine(aux, user.getLogin())) continue;
				result+= aux+"\n";
			}
			reader.close();
			
			BufferedWriter out = new BufferedWriter(new FileWriter(
																				serverDir+"/"+getAuthzFile()));
			out.write(result);
			out.close();
			SSHConnection.upLoad(connection, password, 
					this.getAuthzFile().substring(this.getAuthzFile().lastIndexOf("/")+1),
					serverDir+"/"+this.getAuthzFile().substring(0, this.getAuthzFile().lastIndexOf("/")),
					this.getAuthzFile().substring(0, this.getAuthzFile().lastIndexOf("/")));
			
		}
		catch(Exception e){
			throw new IOException("Error deleting the user from authorization file: "+e.getMessage());
		}
	}
	
	
	@Override
	public void modifyUserAuthz(IUser oldUser, IUser newUser) throws IOException {
		try{
			BufferedReader reader = new BufferedReader(new FileReader(
			serverDir+"/"+getAuthzFile()));
			String aux="";
			String result="";
			while((aux=reader.readLine())!=null){
				if (aux.contains("#")) { result+=aux+"\n"; continue; }
				if (isUserLine(aux, oldUser.getLogin())) {
					// Only the login before '=' is renamed, taken as plain text; section headers and
					// other users' lines stay as they are.
					result+=aux.replaceFirst(Pattern.quote(oldUser.getLogin()), Matcher.quoteReplacement(newUser.getLogin()))+"\n";
					continue;
				}
				result+= aux+"\n";
			}
			reader.close();
			
			BufferedWriter out = new BufferedWriter(new FileWriter(
					serverDir+"/"+getAuthzFile()));
			out.write(result);
			out.close();
			SSHConnection.upLoad(connection, password, 
					this.getAuthzFile().substring(this.getAuthzFile().lastIndexOf("/")+1),
					serverDir+"/"+this.getAuthzFile().substring(0, this.getAuthzFile().lastIndexOf("/")),
					this.getAuthzFile().substring(0, this.getAuthzFile().lastIndexOf("/")));
		}
		catch(Exception e){
			throw new IOException("Error modifying the user from authorization file: "+e.getMessage());
		}	
	}
	
	
	@Override
	public void removeUserAuthzAll(IUser user) throws IOException{
		try{
			BufferedReader reader = new BufferedReader(new FileReader(
					serverDir+"/"+getAuthzFile()));
			String aux="";
			String result="";
			while((aux=reader.readLine())!=null){
				if (aux.contains("#")) { result+=aux+"\n"; continue; }
				// Drops the login's lines, in every section.
				if (isUserLine(aux, user.getLogin())) continue;
				result+= aux+"\n";
			}
			reader.close();
	
			BufferedWriter out = new BufferedWriter(new FileWriter(
					serverDir+"/"+getAuthzFile()));
			out.write(result);
			out.close();
			SSHConnection.upLoad(connection, password, 
					this.getAuthzFile().substring(this.getAuthzFile().lastIndexOf("/")+1),
					serverDir+"/"+this.getAuthzFile().substring(0, this.getAuthzFile().lastIndexOf("/")),
					this.getAuthzFile().substring(0, this.getAuthzFile().lastIndexOf("/")));
			
		}
		catch(Exception e){
			throw new IOException("Error removing user from authorization file: "+e.getMessage());
		}
	}
	
	@Override
	public boolean existUser(IUser user) throws IOException{
		// Returns false without reading the file when basic auth is off.
		if (!isBasicAuth()) return false;
		boolean ok = false;
		try{
		
		    BufferedReader reader = new BufferedReader(new FileReader(
		    										serverDir+"/"+getBasicAuthFile()));
		    String aux;
				while ((aux = reader.readLine()) != null) {
					if (aux.contains("#")) continue;
					// The flag is reassigned on every line, so only the break keeps a true result.
					ok =aux.substring(0, aux.indexOf(":")).equals(user.getLogin());
					if (ok) break;
				}
		    reader.close();
			
			
		}catch (IOException e) {
			// The rethrown exception keeps only the message.
			throw new IOException(e.getMessage());
		}
		return ok;
	}

	@Override
	public String getAuthzFile() {
		return this.authzFile;
	}

	@Override
	public String getBasicAuthFile() {
		return this.basicAuthFile;
	}

	@Override
	public void setAuthzFile(String authzFile) {
		this.authzFile = authzFile;
		
	}

	@Override
	public void setBasicAuthFile(String basicAuthFile) {
		this.basicAuthFile=basicAuthFile;
		
	}
	
}
