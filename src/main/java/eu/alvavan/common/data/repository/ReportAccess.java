package eu.alvavan.common.data.repository;

import eu.alvavan.common.data.project.annotation.AnnotatedEntry;

import java.util.Date;
import java.util.List;

/**
 * Date ranges here are java.util.Date, not the generic time type.
 */
public interface ReportAccess<DT> {
    List<? extends AnnotatedEntry> listAnnotatedEntries(int id, Date from, Date to);

    /**
     * Same query as listAnnotatedEntries, returned in descending order.
     */
    List<? extends AnnotatedEntry> listAnnotatedEntriesDesc(int id, Date from, Date to);
}
