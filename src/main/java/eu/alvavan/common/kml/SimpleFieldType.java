/*
 * Enumerates the types a SimpleField can declare; each is written lowercased.
 */
package eu.alvavan.common.kml;

public enum SimpleFieldType
{
  STRING,
  INT,
  UINT,
  SHORT,
  USHORT,
  FLOAT,
  DOUBLE,
  BOOL;
}
