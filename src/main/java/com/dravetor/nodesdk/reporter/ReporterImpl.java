/*
 * Publishes a job's outcome to the node master. report reads the tracker's final status once. Only
 * for SUCCEEDED does it first turn each output slot object's elements into server-side tables,
 * instances, models or reports, replace them with light references carrying the new ids, and send
 * the slot objects. It then sends the node status for finished statuses. The five clients are
 * built once in the constructor, all against the same configured host and port, and are shared by
 * every report call.
 */
package com.dravetor.nodesdk.reporter;

import com.dravetor.elementmanager.client.InstanceManagerClient;
import com.dravetor.elementmanager.client.ModelManagerClient;
import com.dravetor.elementmanager.client.ReportManagerClient;
import com.dravetor.elementmanager.client.TableManagerClient;
import com.dravetor.nodesdk.job.Job;
import com.dravetor.nodesdk.util.ElementUtils;
import com.dravetor.nodesdk.util.JobStatus;
import com.dravetor.prophet.common.client.NodeMasterClient;
import com.dravetor.prophet.common.configuration.ProphetConfiguration;
import com.dravetor.prophet.common.configuration.ProphetConfigurationFactory;
import com.dravetor.prophet.core.dag.NodeResult;
import com.dravetor.prophet.core.dag.NodeStatus;
import com.dravetor.prophet.core.dag.SlotObject;
import com.dravetor.prophet.core.dag.SlotObjectStatus;
import com.dravetor.prophet.core.element.Element;
import com.dravetor.prophet.core.element.Instance;
import com.dravetor.prophet.core.element.Model;
import com.dravetor.prophet.core.element.Report;
import com.dravetor.prophet.core.element.Table;
import com.google.common.base.Preconditions;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReporterImpl implements Reporter {
	private static final String REQUEST_ID_KEY = "requestId";

	private Logger logger = LoggerFactory.getLogger(ReporterImpl.class);

	private NodeMasterClient client;

	private TableManagerClient tableClient;

	private InstanceManagerClient instanceClient;
	
    private ModelManagerClient modelClient;

    private ReportManagerClient reportClient;

	/**
	 * Reads node-master.host, node-master.port and common.log.path from the shared configuration,
	 * so these keys must be present before a reporter is built.
	 */
	public ReporterImpl() {
        ProphetConfiguration configClient = ProphetConfigurationFactory.getConfigClient();
		String nodeMasterHost = configClient.get("node-master.host");
		int nodeMasterPort = configClient.getInt("node-master.port");
		client = NodeMasterClient.getNodeMaster(nodeMasterHost, nodeMasterPort);
        client.setLogPath(configClient.get("common.log.path"));

		tableClient = new TableManagerClient(nodeMasterHost, nodeMasterPort);
		instanceClient = new InstanceManagerClient(nodeMasterHost, nodeMasterPort);
		modelClient = new ModelManagerClient(nodeMasterHost, nodeMasterPort);
		reportClient = new ReportManagerClient(nodeMasterHost, nodeMasterPort);
	}

	@Override
	public void report(Job job) throws Exception {
		// The status is read once and handed to both steps, so slot objects and node status agree
		// on the same value.
		JobStatus jobStatus = job.getTracker().getFinalStatus();
		// If publishing outputs throws, reportNodeStatus is never reached, so the node is not
		// marked SUCCEEDED without its outputs.
		if (jobStatus == JobStatus.SUCCEEDED) {
			reportSlotObjects(job);
		}
		reportNodeStatus(job, jobStatus);
	}

	protected void reportSlotObjects(Job job) throws Exception {
		// These checks fail fast with NullPointerException before any element is created; the
		// Integer ids are also unboxed into int parameters further down.
		Preconditions.checkNotNull(job.getDagId(), "Dag id should not be null");
		Preconditions.checkNotNull(job.getNodeId(), "Node id should not be null");
		Preconditions.checkNotNull(job.getUserId(), "User id should not be null");
		Preconditions.checkNotNull(job.getOutputSlotObjects());

		for (SlotObject slotObject : job.getOutputSlotObjects()) {
			// Every output slot object is marked READY, including those with null values, which
			// are sent unchanged.
			slotObject.setStatus(SlotObjectStatus.READY);
			if (slotObject.getValues() != null) {
				updateSlotObjectValue(slotObject, job.getDagId(), job.getNodeId(), job.getUserId());
			}
		}
		// The whole list is sent in one call after the loop, so an exception from any conversion
		// means none of the slot objects are sent.
		updateSlotObjects(job.getDagId(), job.getNodeId(), job.getOutputSlotObjects());
	}

	protected void reportNodeStatus(Job job, JobStatus jobStatus) throws Exception {
		logger.info("The status is {}", jobStatus);
		// Statuses that are not finished produce no update. Otherwise KILLED maps to TERMINATED,
		// SUCCEEDED maps to SUCCEEDED, and any other finished status maps to FAILED.
		if (JobStatus.isFinishedStatus(jobStatus)) {
			logger.info("Update dag node status");
			NodeStatus status = null;
			if (jobStatus == JobStatus.KILLED) {
				status = NodeStatus.TERMINATED;
			} else {
				status = jobStatus == JobStatus.SUCCEEDED ? NodeStatus.SUCCEEDED : NodeStatus.FAILED;
			}
			updateNodeStatus(job.getDagId(), job.getNodeId(), status);
		}
	}

    protected void updateSlotObjectValue(SlotObject slotObject, Integer dagId, Integer nodeId, Integer userId) throws Exception {
        // A fresh list keeps the original order: values [Table, Model] become [simple table with
        // new id, simple model with its id]. The values are swapped in only at the end, so an
        // unsupported type leaves the slot object's values unchanged. Elements earlier in the list
        // have already been created through their clients by then.
        List<Element> slotObjectValues = new ArrayList<>();
        for (Element slotObjectValue : slotObject.getValues()) {
            if (slotObjectValue instanceof Table) {
                Table table = createTable(slotObjectValue, dagId, nodeId, userId);
                slotObjectValues.add(ElementUtils.createSimpleTable(table.getId()));
            } else if (slotObjectValue instanceof Instance) {
                Instance instance = createInstance(slotObjectValue, dagId, nodeId, userId);
                // The instance reference keeps the label flag along with the id, and a report
                // reference keeps its type.
                slotObjectValues.add(ElementUtils.createSimpleInstance(instance.getId(), instance.getHasLabel()));
            } else if (slotObjectValue instanceof Model) {
                Model model = createOrUpdateModel((Model) slotObjectValue, dagId, nodeId, userId);
                slotObjectValues.add(ElementUtils.createSimpleModel(model.getId()));
            } else if (slotObjectValue instanceof Report) {
                Report report = createReport(slotObjectValue, dagId, nodeId, userId);
                slotObjectValues.add(ElementUtils.createSimpleReport(report.getId(), report.getType()));
            } else {
                throw new Exception("Slot object value type is not supported, " + slotObjectValue.getClass().getName());
            }
        }
        slotObject.setValues(slotObjectValues);
    }

    private Table createTable(Element tableElement, Integer dagId, Integer nodeId, Integer userId) throws Exception {
        // Stamps dag, node and user ids onto the caller's element itself before sending it. The
        // returned table supplies the id.
        Table table = (Table) tableElement;
        table.setDagId(dagId);
        table.setNodeId(nodeId);
        table.setUserId(userId);
        logger.info("Create a table");
        logger.info("The table schema is: " + new Gson().toJson(table.getSchema()));
        logger.info("The table url is: " + new Gson().toJson(table.getUrl()));
        return tableClient.createTable(table, false, "utf-8");
    }

    private Instance createInstance(Element element, Integer dagId, Integer nodeId, Integer userId) throws Exception {
        element.setDagId(dagId);
        element.setNodeId(nodeId);
        element.setUserId(userId);
        return instanceClient.createInstance((Instance) element);
    }

    private Model createOrUpdateModel(Model element, Integer dagId, Integer nodeId, Integer userId) throws Exception {
        element.setDagId(dagId);
        element.setNodeId(nodeId);
        element.setUserId(userId);
        // The model is created when it has no id or the server returns null for that id. Otherwise
        // it is updated and the same element is returned, so its existing id becomes the
        // reference.
        if (element.getId() == null || modelClient.getModel(element.getId()) == null) {
            return modelClient.createModel(element);
        } else {
            modelClient.updateModel(element);
            return element;
        }
    }

    private Report createReport(Element element, Integer dagId, Integer nodeId, Integer userId) throws Exception {
        element.setDagId(dagId);
        element.setNodeId(nodeId);
        element.setUserId(userId);
        return reportClient.createReport((Report) element);
    }

	/**
	 * Failures are logged and thrown on, so report fails when the node master did not take the
	 * status.
	 */
	protected void updateNodeStatus(int dagId, int nodeId, NodeStatus status) throws Exception {
		// This result carries only the status and the dag and node ids, with no slot objects.
		NodeResult nodeResult = new NodeResult();
		nodeResult.setStatus(status);
		nodeResult.setDagId(dagId);
		nodeResult.setNodeId(nodeId);
		try {
			client.updateNode(nodeResult);
		} catch (Exception e) {
			logger.error("failed to report to task scheduler", e);
			throw e;
		}
	}

	/**
	 * This result carries only the slot objects, not a status. Send errors are logged and thrown
	 * on in the same way, so a job whose outputs were not recorded is not reported SUCCEEDED.
	 */
	protected void updateSlotObjects(int dagId, int nodeId, List<SlotObject> slotObjects) throws Exception {
		NodeResult nodeResult = new NodeResult();
		nodeResult.setDagId(dagId);
		nodeResult.setNodeId(nodeId);
		logger.info("Update slot objects, dagId={}, nodeId={}, slotObjects={}", dagId, nodeId, new Gson().toJson(slotObjects));
		// References are copied into a new list, which is the list attached to the NodeResult.
		List<SlotObject> outputSlotObjects = new ArrayList<>();
		for (SlotObject slotObject : slotObjects) {
			outputSlotObjects.add(slotObject);
		}

        nodeResult.setOutputSlotObjects(outputSlotObjects);
        try {
            client.updateNode(nodeResult);
        } catch (Exception e) {
            logger.error("failed to report to task scheduler", e);
            throw e;
        }
    }

}
