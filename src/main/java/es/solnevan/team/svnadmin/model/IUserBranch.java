package es.solnevan.team.svnadmin.model;

import java.util.List;

/**
 * Interfaz que define los métodos que debe implementar todo objeto que sirve de representación de
 * los permisos que tiene un usuario sobre un repositorio (\cite{Repository}) en el módulo de
 * trunk, branches y tags.
 *
 */
public interface IUserBranch {
	/**
	 * Establece un listado de permisos (lectura y escritura) sobre las ramas, sub-ramas
	 * y carpeta del repositorio.
	 * @param listBranchPermission Lista de permisos sobre las ramas, sub-ramas y carpeta del repositorio
	 */
	void setListBranchPermission(List<IBranchPermission> listBranchPermission);
	
	/**
	 * Devuelve el listado de permisos (lectura y escritura) sobre las ramas, sub-ramas
	 * y carpeta del repositorio.
	 * @return Lista de permisos sobre las ramas, sub-ramas y carpeta del repositorio
	 */
	List<IBranchPermission> getListBranchPermission();
	
	/**
	 * Devuelve el nombre del usuario sobre el que se han establecido una serie de permisos
	 * para uno o más ramas (branches) del repositorio.
	 * @return Nombre del usuario
	 */
	String getUser();
	
	/**
	 * Establece el nombre del usuario sobre el que se establecen una serie de permisos para 
	 * uno o más ramas (branches) del respositorio.
	 * @param user Nombre del usuario sobre el que se establecen los permisos
	 */
	void setUser(String user);
}
