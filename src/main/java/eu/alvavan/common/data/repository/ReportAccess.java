/*
 * Lists annotated entries for an area or a project between two java.util.Date values.
 */
package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.project.annotation.AnnotatedEntry;

import java.util.Date;
import java.util.List;

public interface ReportAccess<DT> {
    List<? extends AnnotatedEntry> getAreaEvents(int areaId, Date from, Date to);

    List<? extends AnnotatedEntry> getProjectEvents(int projectId, Date from, Date to);
}
