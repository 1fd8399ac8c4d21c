package es.solnevan.team.svnadmin.model.ssh;

import es.solnevan.team.svnadmin.model.IBranchPermission;
import es.solnevan.team.svnadmin.model.IUserBranch;

import java.util.ArrayList;
import java.util.List;

/**
 * Esta clase se utiliza para almacenar los permisos que tiene un usuario sobre un repositorio (\cite{Repository}) 
 * en el módulo de trunk, branches y tags.
 */
public class UserBranch implements IUserBranch {
	private String user;
	/**
	 * Starts as an empty list, so the getter returns an empty list, not null, until the setter is
	 * called.
	 */
	private List<IBranchPermission> listBranchPermission = new ArrayList<IBranchPermission>();
	
	
	public UserBranch() {}
	
	public UserBranch(String user) {
		setUser(user);
	}
	
	
	/**
	 * Devuelve el listado de permisos (lectura y escritura) sobre las ramas, sub-ramas
	 * y carpeta del repositorio del usuario.
	 * @return Lista de permisos sobre las ramas, sub-ramas y carpeta del repositorio
	 */
	public List<IBranchPermission> getListBranchPermission() {
		// Returns the live list: changes made by callers change this object.
		return listBranchPermission;
	}
	
	/**
	 * Establece un listado de permisos (lectura y escritura) sobre las ramas, sub-ramas
	 * y carpeta del repositorio al usuario.
	 * @param listBranchPermission Lista de permisos sobre las ramas, sub-ramas y carpeta del repositorio
	 */
	public void setListBranchPermission(List<IBranchPermission> listBranchPermission) {
		// Stores the caller's list itself, not a copy. Passing null makes the getter return null.
		this.listBranchPermission = listBranchPermission;
	}
	
	/**
	 * Devuelve el nombre del usuario sobre el que se han establecido una serie de permisos
	 * para uno o más ramas (branches) del repositorio.
	 * @return Nombre del usuario
	 */
	public String getUser() {
		return user;
	}
	
	/**
	 * Establece el nombre del usuario sobre el que se establecen una serie de permisos para 
	 * uno o más ramas (branches) del respositorio.
	 * @param user Nombre del usuario sobre el que se establecen los permisos
	 */
	public void setUser(String user) {
		this.user = user;
	}
}
