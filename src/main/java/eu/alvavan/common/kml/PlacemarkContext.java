/*
 * Holds the folder, name, description, simple data and nested extended data of a placemark as one
 * value object, and is the argument passed to Scanner.parse. Equality and hashing use all five
 * fields, and two null fields count as equal.
 */
package eu.alvavan.common.kml;

import java.util.Map;

public class PlacemarkContext
{
  private String folder;
  private String name;
  private String description;
  private Map<String, String> simpleData;
  private Map<String, Map<String, String>> extendedData;

  public PlacemarkContext(String folder, String name, String description, Map<String, String> simpleData,
                          Map<String, Map<String, String>> extendedData)
  {
    this.folder = folder;
    this.name = name;
    this.description = description;
    this.simpleData = simpleData;
    this.extendedData = extendedData;
  }

  /**
   * Folds the five fields with the usual prime 31, counting null as 0, so objects that are equal
   * under equals get equal hashes. The maps hash by content, so changing a map after this object
   * is used as a key changes its hash.
   */
  @Override public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + (description == null ? 0 : description.hashCode());
    result = prime * result + (simpleData == null ? 0 : simpleData.hashCode());
    result = prime * result + (extendedData == null ? 0 : extendedData.hashCode());
    result = prime * result + (folder == null ? 0 : folder.hashCode());
    result = prime * result + (name == null ? 0 : name.hashCode());
    return result;
  }

  /**
   * Requires the exact same runtime class, so a subclass instance never equals a plain
   * PlacemarkContext. Each field is then compared by value, with null matching only null.
   */
  @Override public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PlacemarkContext other = (PlacemarkContext) obj;
    if (description == null)
    {
      if (other.description != null)
        return false;
    }
    else if (!description.equals(other.description))
      return false;
    if (simpleData == null)
    {
      if (other.simpleData != null)
        return false;
    }
    else if (!simpleData.equals(other.simpleData))
      return false;
    if (extendedData == null)
    {
      if (other.extendedData != null)
        return false;
    }
    else if (!extendedData.equals(other.extendedData))
      return false;
    if (folder == null)
    {
      if (other.folder != null)
        return false;
    }
    else if (!folder.equals(other.folder))
      return false;
    if (name == null)
    {
      if (other.name != null)
        return false;
    }
    else if (!name.equals(other.name))
      return false;
    return true;
  }

  /**
   * Omits simpleData, so two contexts that differ only there print the same.
   */
  @Override public String toString()
  {
    return "PlacemarkContext [folder=" + folder + ", name=" + name + ", description=" + description
        + ", extendedData=" + extendedData + "]";
  }
}
