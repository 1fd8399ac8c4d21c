package es.solnevan.team.svnadmin.model.ssh;

import es.solnevan.team.svnadmin.model.IBranchPermission;

/**
 * Esta clase implementa la interfaz IBranchPermission que es capaz de almacenar los permisos de 
 * un usuario sobre un repositorio para una sola rama (branch) del repositorio.
 */
public class BranchPermission implements IBranchPermission {
	private String branch;
	private Repository.Permission permission;
	
	/**
	 * No validation: a null branch or permission is stored as given. Per the interface, an empty
	 * branch stands for the repository root.
	 */
	public BranchPermission(String branch, Repository.Permission permission) {
		setBranch(branch);
		setPermission(permission);
	}
	
	/**
	 * Leaves both branch and permission null until the setters are called.
	 */
	public BranchPermission() {}
	
	/**
	 * Devuelve el permiso almacenado.
	 * @return Permiso devuelto.
	 */
	public Repository.Permission getPermission() {
		return permission;
	}
	
	/**
	 * Establece el permiso del objeto.
	 * @param permission Permiso asignado.
	 */
	public void setPermission(Repository.Permission permission) {
		this.permission = permission;
	}
	
	/**
	 * Devuelve la rama del repositorio asignada a dicho permiso (este será el
	 * prefijo para las rutas sobre las que se establece el permiso).
	 * @return Rama del repositorio (prefijo de ruta)
	 */
	public String getBranch() {
		return branch;
	}
	
	/**
	 * Establece la rama (prefijo de ruta) asignada a los permisos del objeto.
	 * @param branch Rama (prefijo de ruta) asignada a los permisos del objeto
	 */
	public void setBranch(String branch) {
		this.branch = branch;
	}
}
