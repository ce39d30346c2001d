/*
 * Elasticsearch document for one endpoint found on a node during a discovery run. It holds the
 * path, method, type, framework, routing, controller method and parameters. The static name
 * getters return field names by position in the list
 * AbstractElasticsearchDocument.getFieldsNameSorted gives for this class. Queries such as those in
 * the abstract discovery repository use those names rather than string literals. instanceIds is
 * marked Transient and is filled through addInstanceId.
 */
package portal.domain.discovery;

import jakarta.persistence.Transient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import portal.core.elasticsearch.AbstractElasticsearchDocument;

public class DiscoveredEndpoint extends AbstractElasticsearchDocument {

	/**
	 * The static getters use positions matching these Order values: 1 for nodeId, 2 for
	 * discoveryTimestamp and 5 for method. Keep them aligned when adding or renumbering fields.
	 */
	@Order(0)
	private String id;
	
	@Order(1)
	private Integer nodeId;
	
	@Order(2)
	private long discoveryTimestamp;

	@Order(3)
	private Integer schemaVersion;
	
	@Order(4)
	private String path;
	
	@Order(5)
	private String method;
	
	@Order(6)
	private String type;
	
	@Order(7)
	private String framework;
	
	/**
	 * Routing and parameters are held as untyped objects and passed through unchanged.
	 */
	private Object routing;
	private ControllerMethod controllerMethod;
	private List<Object> parameters;

    /**
     * There is no setter, so the list starts empty and grows only through addInstanceId.
     */
    @Transient
	private List<Integer> instanceIds = new ArrayList<>();

    /**
     * Omits routing, controllerMethod, parameters and instanceIds.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(getClass().getSimpleName());
        sb.append("[id=").append(getId());
        sb.append(", discoveryTimestamp=").append(getDiscoveryTimestamp());
        sb.append(", nodeId=").append(getNodeId());
        sb.append(", schemaVersion=").append(getSchemaVersion());
        sb.append(", path=").append(getPath());
        sb.append(", method=").append(getMethod());
        sb.append(", type=").append(getType());
        sb.append(", framework=").append(getFramework());
        sb.append("]");
        return sb.toString();
    }

    public String getId() {
		return id;
	}

	public void setId(final String id) {
		this.id = id;
	}

	public Integer getNodeId() {
		return nodeId;
	}

	public void setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
	}

	public long getDiscoveryTimestamp() {
		return discoveryTimestamp;
	}

	public void setDiscoveryTimestamp(final long discoveryTimestamp) {
		this.discoveryTimestamp = discoveryTimestamp;
	}

	public Integer getSchemaVersion() {
		return schemaVersion;
	}

	public void setSchemaVersion(Integer schemaVersion) {
		this.schemaVersion = schemaVersion;
	}

	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public String getMethod() {
		return method;
	}
	
	public void setMethod(String method) {
		this.method = method;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFramework() {
		return framework;
	}

	public void setFramework(String framework) {
		this.framework = framework;
	}

	public List<Object> getParameters() {
		return parameters;
	}

		
	public Object getRouting() {
		return routing;
	}

	public void setRouting(Object routing) {
		this.routing = routing;
	}

	public ControllerMethod getControllerMethod() {
		return controllerMethod;
	}

	public void setControllerMethod(ControllerMethod controllerMethod) {
		this.controllerMethod = controllerMethod;
	}

	public void setParameters(List<Object> parameters) {
		this.parameters = parameters;
	}
	
	public void addInstanceId(int instanceId) {
		this.instanceIds.add(instanceId);
	}

	public List<Integer> getInstanceIds() {
		return instanceIds;
	}

	private static List<Field> getFieldsNameSorted() {
		return AbstractElasticsearchDocument.getFieldsNameSorted(DiscoveredEndpoint.class);
	}

	/**
	 * Reads position 1 of the sorted field list.
	 */
	public static String getNodeIdName() {
		return getFieldsNameSorted().get(1).getName();
	}

	public static String getMethodName() {
		return getFieldsNameSorted().get(5).getName();
	}

	/**
	 * If getMethodName returns "method", this gives "method.keyword", the conventional
	 * Elasticsearch keyword sub-field for exact matching.
	 */
	public static String getMethodNameAsKeyword() {
		return getMethodName().concat(".").concat("keyword");
	}
	
	/**
	 * Reads position 2 of the sorted field list.
	 */
	public static String getDiscoveryTimeName() {
		return getFieldsNameSorted().get(2).getName();
	}


	/**
	 * Nested value naming the controller and method descriptor that handle the endpoint.
	 */
	public static class ControllerMethod {
		
	    private String methodDescriptor;
	    private String controller;

		public String getMethodDescriptor() {
			return methodDescriptor;
		}
		
		public void setMethodDescriptor(String methodDescriptor) {
			this.methodDescriptor = methodDescriptor;
		}
		
		public String getController() {
			return controller;
		}
			
		public void setController(String controller) {
			this.controller = controller;
		}
    	
	}

}
