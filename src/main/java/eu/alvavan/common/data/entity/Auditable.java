/*
 * Audit contract exposing a UUID, a modifier name, an import source, and imported and modified
 * values of type DT.
 */
package eu.alvavan.common.data.entity;

public interface Auditable<DT> {
	public void setImportSource(String importSource);
	public void setImported(DT imported);
	public DT getModified();
	public void setModified(DT modified);
	public String getModifiedBy();
	public void setModifiedBy(String modifiedBy);
	public String getUuid();
}
