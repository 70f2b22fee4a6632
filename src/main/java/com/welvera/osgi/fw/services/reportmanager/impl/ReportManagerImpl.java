/*
 * Builds a report in two steps chosen by the description map: a data builder matched on
 * REPORT_TYPE loads the data, then a generator matched on both REPORT_TYPE and REPORT_FORMAT turns
 * it into bytes. Both kinds of service arrive and leave at runtime through the bind and unbind
 * methods, which fill two copy-on-write sets. Progress is posted through EventAdmin around each
 * step. The outcome lives in the reportResult field, which generateReport replaces and updates and
 * isGenerationInProgress reads. Lookup failures are caught and end as a FAILED result instead of
 * being thrown to the caller.
 */
package com.welvera.osgi.fw.services.reportmanager.impl;

import com.welvera.osgi.fw.services.reportgenerator.ReportData;
import com.welvera.osgi.fw.services.reportgenerator.ReportDataBuilder;
import com.welvera.osgi.fw.services.reportgenerator.ReportGenerator;
import com.welvera.osgi.fw.services.reportgenerator.event.ReportGeneratorEventUtils;
import com.welvera.osgi.fw.services.reportmanager.ReportManager;
import com.welvera.osgi.fw.services.reportmanager.entity.ReportResult;
import com.welvera.osgi.fw.services.reportmanager.entity.ReportState;
import com.welvera.osgi.fw.services.reportmanager.exception.ReportManagerException;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(metatype = false)
@Service(ReportManager.class)
public class ReportManagerImpl implements ReportManager{

	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * Copy-on-write because with a dynamic policy services can be bound or unbound on other threads
	 * while a report is being generated, and a lookup iterates over a snapshot.
	 */
	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, bind = "bindReportGenerator", unbind = "unbindReportGenerator", referenceInterface = ReportGenerator.class, policy = ReferencePolicy.DYNAMIC)
	private Set<ReportGenerator<ReportData>> reportGenerators = new CopyOnWriteArraySet<ReportGenerator<ReportData>>();

	@Reference(cardinality = ReferenceCardinality.OPTIONAL_MULTIPLE, bind = "bindReportDataBuilder", unbind = "unbindReportDataBuilder", referenceInterface = ReportDataBuilder.class, policy = ReferencePolicy.DYNAMIC)
	private Set<ReportDataBuilder<ReportData>> reportDataBuilders = new CopyOnWriteArraySet<ReportDataBuilder<ReportData>>();

	@Reference
	private EventAdmin eventAdmin;

	/**
	 * Holds the latest result and is handed to callers directly; its RUNNING state is what
	 * isGenerationInProgress reports.
	 */
	private volatile ReportResult reportResult;

	@Override
	public synchronized ReportResult generateReport(final Map<String, String> reportDescription) {
		
	    // When the stored result is RUNNING, the method returns it unchanged and starts nothing.
	    if (!isGenerationInProgress()) {
			try {

				// A fresh result marked RUNNING replaces the previous one first, so
				// isGenerationInProgress, which is not synchronized, reports true to other threads
				// for the whole run.
				reportResult = new ReportResult();
				reportResult.setState(ReportState.RUNNING);

				// A missing key yields null; getType().equals(null) is false, so the lookup finds
				// no match, throws, and the result ends FAILED.
				String type = reportDescription.get("REPORT_TYPE");
				String format = reportDescription.get("REPORT_FORMAT");

				// postEvent delivers asynchronously; each "Finished" event is posted only if its
				// step returned, since an exception jumps past it.
				eventAdmin.postEvent(ReportGeneratorEventUtils.buildGenerationProgressEvent("loadDataStarted"));
				ReportData data = loadReportData(reportDescription, type);
                eventAdmin.postEvent(ReportGeneratorEventUtils.buildGenerationProgressEvent("loadDataFinished"));

                eventAdmin.postEvent(ReportGeneratorEventUtils.buildGenerationProgressEvent("generateReportStarted"));
				byte[] report = generateReport(type, format, data);
                eventAdmin.postEvent(ReportGeneratorEventUtils.buildGenerationProgressEvent("generatereportFinished"));

                // fillReportResult sets DONE, which keeps the finally block from marking this run
                // FAILED.
                reportResult = fillReportResult(reportResult, data, report);

			} catch (ReportManagerException reportManagerException) {
				logger.error("An error occurs during report generation", reportManagerException);
				// A lookup failure ends here: the caller gets a FAILED result rather than an
				// exception.
				reportResult.setState(ReportState.FAILED);
			} finally {
				// Any other exception, such as a RuntimeException from a builder or generator,
				// skips both the fill and the catch and leaves the state RUNNING. This block turns
				// it to FAILED before the exception propagates, so isGenerationInProgress does not
				// keep reporting a run that has stopped.
				if (reportResult != null && ReportState.RUNNING.equals(reportResult.getState())) {
                    logger.error("An error occurs during report generation");
					reportResult.setState(ReportState.FAILED);
				}
			}
		}
		return reportResult;
	}

	/**
	 * Fill in report result based on the parameter data.
	 *
	 * @param reportResult
	 * @param reportData
	 * @param report
	 * @return the augmented reportResult object
	 */
	private ReportResult fillReportResult(ReportResult reportResult, ReportData reportData, byte[] report) {
        reportResult.setReport(report);
        reportResult.setState(ReportState.DONE);
        // The file and display names come from the loaded data, not from the description map.
        reportResult.setFileName(reportData.getFileName());
        reportResult.setDisplayName(reportData.getDisplayName());
        return reportResult;
    }

    /**
     * Call a generator based on the type and format params
     *
     * @return the report converted in a byte array
     */
    private byte[] generateReport(final String type, final String format, final ReportData data) throws ReportManagerException {
        // The lookup throws when nothing matches, so the generator is never null on the next line.
        ReportGenerator<ReportData> reportGenerator = getReportGeneratorByTypeAndFormat(type, format);
        return reportGenerator.generateReport(data);
    }

    /**
     * Call a report data builder based on the type param
     *
     * @param reportDescription
     * @param type
     * @return the data to generate a report
     */
    private ReportData loadReportData(final Map<String, String> reportDescription, final String type) throws ReportManagerException {
        // As with generators, the lookup throws rather than returning null.
        ReportDataBuilder<ReportData> reportDataBuilder = getReportDataBuilderByType(type);
        return reportDataBuilder.getData(reportDescription);
    }

	/**
	 * Called when a new Report Generator service is registered
	 *
	 * @param reportGeneratorService
	 *            {@link ReportGenerator} which is registered in OSGI
	 */
	protected void bindReportGenerator(final ReportGenerator<ReportData> reportGeneratorService) {
		logger.debug("A new reportGenerator service has been bound: {}, hashcode: {}",
				reportGeneratorService.getClass(), reportGeneratorService.hashCode());
		// An instance already in the set is not added a second time.
		reportGenerators.add(reportGeneratorService);
	}

	/**
	 * Called when a Report Generator service is unregistered from OSGI
	 *
	 * @param reportGeneratorService
	 *            {@link ReportGenerator} which is registered in OSGI
	 */
	protected void unbindReportGenerator(final ReportGenerator<ReportData> reportGeneratorService) {
		logger.debug("A new reportGenerator service has been unbound: {}, hashCode: {}",
				reportGeneratorService.getClass(), reportGeneratorService.hashCode());
		reportGenerators.remove(reportGeneratorService);
	}

	/**
	 * Find the right report generator based on the type and format parameters
	 * 
	 * @param type
	 * 			string value which belongs to report type
	 * @param format
	 * 			string value which belongs to report format
	 * @return the right ReportGenerator for type and format combination
	 * @throws ReportManagerException if no ReportGenerator type and format combination is found
	 *
	 */
	private ReportGenerator<ReportData> getReportGeneratorByTypeAndFormat(final String type, final String format)
			throws ReportManagerException {
		ReportGenerator<ReportData> matchingReportGenerator = null;
		// The first match in bind order wins, so with two generators for the same type and format
		// the one bound first is picked.
		for (ReportGenerator<ReportData> reportGenerator : reportGenerators) {
			// The comparisons are exact and case-sensitive: a generator with type "a" and format
			// "b" matches only description values "a" and "b".
			if (reportGenerator.getType().equals(type) && reportGenerator.getFormat().equals(format)) {
				matchingReportGenerator = reportGenerator;
				break;
			}
		}
		// Reached when the loop found no match, which includes an empty set.
		if (matchingReportGenerator == null) {
			throw new ReportManagerException("No report generator service found for type {0} and format {1}",
					new Object[]{type, format});
		}
		return matchingReportGenerator;
	}

	/**
	 * Called when a new Report data builder service is registered
	 *
	 * @param reportDataBuilderService
	 *            {@link ReportDataBuilder} which is registered in OSGI
	 */
	protected void bindReportDataBuilder(final ReportDataBuilder<ReportData> reportDataBuilderService) {
		logger.debug("A new reportGenerator service has been bound: {}, hashcode: {}",
				reportDataBuilderService.getClass(), reportDataBuilderService.hashCode());
		reportDataBuilders.add(reportDataBuilderService);
	}

	/**
	 * Called when a Report data builder service is unregistered from OSGI
	 *
	 * @param reportDataBuilderService
	 *            {@link ReportDataBuilder} which is registered in OSGI
	 */
	protected void unbindReportDataBuilder(final ReportDataBuilder<ReportData> reportDataBuilderService) {
		logger.debug("A new reportGenerator service has been unbound: {}, hashCode: {}",
				reportDataBuilderService.getClass(), reportDataBuilderService.hashCode());
		reportDataBuilders.remove(reportDataBuilderService);
	}

	/**
	 * Find the report data builder based on the type parameter
	 * 
	 * @param type
	 *            string value which belongs to report type
	 * @return the right report data builder for type combination
	 * @throws ReportManagerException
	 *             if no report data builder type combination is found
	 */
	private ReportDataBuilder<ReportData> getReportDataBuilderByType(final String type)
			throws ReportManagerException {
		ReportDataBuilder<ReportData> matchingReportDataBuilder = null;
		// Only the type is compared here, so one builder serves every format of that type.
		for (ReportDataBuilder<ReportData> reportDataBuilder : reportDataBuilders) {
			if (reportDataBuilder.getType().equals(type)) {
				matchingReportDataBuilder = reportDataBuilder;
				break;
			}
		}
		if (matchingReportDataBuilder == null) {
			throw new ReportManagerException("No report data builder fount for type {0}", new Object[]{type});
		}
		return matchingReportDataBuilder;
	}

	@Override
	public Boolean isGenerationInProgress() {
		// Before any generation the field is null, which counts as not in progress.
		return reportResult == null ? false: ReportState.RUNNING.equals(reportResult.getState());
	}

	protected void bindEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	protected void unbindEventAdmin(EventAdmin eventAdmin) {
		// Clearing only when the same instance is unbound keeps a newer EventAdmin binding from
		// being wiped by a late unbind of the old one.
		if (this.eventAdmin == eventAdmin) {
			this.eventAdmin = null;
		}
	}

}
