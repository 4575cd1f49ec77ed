/*
 * Handles I/O threshold requests for one database, chosen by the "action" parameter. Save and
 * delete must arrive over POST; add and edit reply with an empty body. Action replies are plain
 * text ("success" or an error message) written directly, with null returned. Without an action,
 * the threshold tree from the service is turned into nested JSON nodes by populateThresholdNode.
 * That JSON is serialised to a string and returned under "data" through a Jackson JSON view. A
 * missing, empty or "-1" databaseId returns the JSON view with an empty model.
 */
package com.zaltadex.iwc.web.controller.io;

import com.zaltadex.ignite.common.utils.StringUtils;
import com.zaltadex.iwc.iostats.domain.IOThreshold;
import com.zaltadex.iwc.iostats.domain.IOThresholdNode;
import com.zaltadex.iwc.iostats.domain.IOThresholdType;
import com.zaltadex.iwc.iostats.service.IOThresholdsService;
import com.zaltadex.iwc.security.WebUtils;
import com.zaltadex.iwc.web.controller.AbstractRepoController;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.json.MappingJackson2JsonView;

public class IOThresholdsController extends AbstractRepoController {

	/**
	 * Action codes compared as strings; add (1) and edit (2) do no work and produce an empty
	 * reply.
	 */
	private static final String FUNCTION_ADD_THRESHOLD = "1";
	private static final String FUNCTION_EDIT_THRESHOLD = "2";
	private static final String FUNCTION_SAVE_THRESHOLD = "3";
	private static final String FUNCTION_DELETE_THRESHOLD = "4";

	/**
	 * Injected through setIoThresholdsService; used by every request that names a database.
	 */
	private IOThresholdsService ioThresholdService;

	public void setIoThresholdsService(IOThresholdsService ioThresholdsService) {
		this.ioThresholdService = ioThresholdsService;
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Only AJAX requests without a session are rejected here; other requests continue.
		if (WebUtils.isAjaxRequest(request)) {
			if (getUserSession(request) == null) {
				WebUtils.respondAccessDeniedLegacy(response);
				return null;
			}
		}

		Map modelMap = getModelMap(request, response);
		ModelAndView mav = null;
		Map<String, Object> model = new HashMap<>();

		String databaseId = request.getParameter("databaseId");
		if (databaseId != null && !databaseId.isEmpty() && !databaseId.equals("-1")) {
			Integer dbId = Integer.valueOf(databaseId);
			modelMap.put("databaseId", dbId);
			// Default thresholds are fetched for every request with a database, action requests
			// included.
			modelMap.put("defaultThresholds", ioThresholdService.getDefaultThresholds());
			String action = request.getParameter("action");

			if (action != null) {
				// save and delete only over POST
				if (!isPost(request)
						&& (action.equals(FUNCTION_SAVE_THRESHOLD) || action.equals(FUNCTION_DELETE_THRESHOLD))) {
					return methodNotAllowed(response, modelMap);
				}
				StringBuilder responseString = new StringBuilder();
				if (action.equals(FUNCTION_ADD_THRESHOLD)) {
					// nothing to do, empty response
				}
				else if (action.equals(FUNCTION_EDIT_THRESHOLD)) {
					// nothing to do, empty response
				} else if (action.equals(FUNCTION_SAVE_THRESHOLD)) {
					String id = request.getParameter("id");
					String exclude = request.getParameter("exclude");
					String readWarning = request.getParameter("readWarning");
					String writeWarning = request.getParameter("writeWarning");
					String readCritical = request.getParameter("readCritical");
					String writeCritical = request.getParameter("writeCritical");
					String level = request.getParameter("thresholdType");

					IOThreshold threshold = new IOThreshold();
					threshold.setDbId(dbId);
					// id and the four limits are parsed before the try, so a non-numeric value
					// leaves handleRequest as an exception instead of an err|99 reply.
					threshold.setId(Long.valueOf(id));
					// Boolean.valueOf gives true only for "true" in any case; null or anything
					// else gives false.
					threshold.setExclude(Boolean.valueOf(exclude));
					// Empty or missing limits are stored as null, not zero.
					threshold.setReadWarning(StringUtils.isNotEmpty(readWarning)	? Integer.valueOf(readWarning) : null);
					threshold.setWriteWarning(StringUtils.isNotEmpty(writeWarning) ? Integer.valueOf(writeWarning) : null);
					threshold.setReadCritical(StringUtils.isNotEmpty(readCritical)	? Integer.valueOf(readCritical) : null);
					threshold.setWriteCritical(StringUtils.isNotEmpty(writeCritical) ? Integer.valueOf(writeCritical) : null);
					threshold.setThresholdType(IOThresholdType.fromDbValue(level));

					try {
						ioThresholdService.saveThreshold(threshold);
						// The success reply here is just "success", with no "|99" suffix.
						responseString.append("success");
					} catch (Exception ex) {
						logger.error("Error saving IO Threshold {}", threshold, ex);
						responseString.append("err").append("|99")
								.append("An unknown error occurred trying to save the IO Threshold. Please check the DPA Server logs for more information.");
					}

				} else if (action.equals(FUNCTION_DELETE_THRESHOLD)) {
					String level = request.getParameter("thresholdType");
					String objId = request.getParameter("id");

					try {
						// Type lookup and id parsing sit inside the try, so bad input here yields
						// the error reply rather than an exception.
						IOThresholdType thresholdType = IOThresholdType.fromDbValue(level);
						Long objectId = Long.valueOf(objId);
						ioThresholdService.deleteThresholdType(dbId, thresholdType, objectId);
						responseString.append("success");
					} catch (Exception ex) {
						logger.error("Error deleting Threshold for databaseId: {}, thresholdType: {}, objectId: {}", dbId, level, objId, ex);
						responseString.append("errAn unknown error occurred trying to delete the drive mapping. Please check the DPA Server logs for more information.");
					}
				}
				PrintWriter writer = response.getWriter();
				writer.write(responseString.toString());
				writer.flush();
				return null;

			} else {
				ObjectMapper mapper = new ObjectMapper();
				IOThresholdNode root = ioThresholdService.getThresholdNodes(dbId);

				// convert our root into our jsNode object
				ObjectNode rootNode = mapper.createObjectNode();
				populateThresholdNode(root, rootNode);
				// The root gets a children array, as does each node one and two levels below it;
				// nodes three levels down get none.
				ArrayNode children = rootNode.putArray("children");

				// walk the tree down to a fixed depth of three levels below the root
				Collection<IOThresholdNode> c1 = root.getChildren();
				// The walk stops at three levels below the root, so a node four levels down is
				// never written to the JSON.
				for (IOThresholdNode n1 : c1) {
					ObjectNode n2Node = children.addObject();
					populateThresholdNode(n1, n2Node);
					ArrayNode n2Children = n2Node.putArray("children");

					Collection<IOThresholdNode> c2 = n1.getChildren();
					for (IOThresholdNode n2 : c2) {
						ObjectNode n3Node = n2Children.addObject();
						populateThresholdNode(n2, n3Node);
						ArrayNode n3Children = n3Node.putArray("children");

						Collection<IOThresholdNode> c3 = n2.getChildren();
						for (IOThresholdNode n3 : c3) {
							ObjectNode n4Node = n3Children.addObject();
							populateThresholdNode(n3, n4Node);
						}
					}
				}

				// put view specific data here
				modelMap.put("thresholds", root);

				// write out to a json string
				StringWriter w = new StringWriter();

				// The tree is serialised to a string and stored under "data", so the JSON view
				// sends it as a string value that the client must parse again.
				mapper.writeValue(w, rootNode);
				model.put("data", w.toString());
			}
		}
		// Action branches return before this point; for a request without a database the model is
		// empty.
		mav = new ModelAndView(new MappingJackson2JsonView(), model);
		return mav;
	}

	private void populateThresholdNode(IOThresholdNode c1, ObjectNode n1Node) {

		// The type's database value serves as both the icon name and the objType attribute.
		String objType = c1.getThresholdType().getDbValue();

		n1Node.put("id", c1.getId());
		n1Node.put("icon", c1.getThresholdType().getDbValue());

		// Only "G" and "I" nodes are forced open; other nodes get no state key.
		if ("G".equals(objType) || "I".equals(objType)) {
			// force these nodes open
			n1Node.put("state", "open");
		}

		String fileName = c1.getName();
		String filePath = c1.getPath();

		// The name shows as the node title and the path as that title's hover attribute.
		ObjectNode nData = n1Node.putObject("data");
		nData.put("title", fileName);
		ObjectNode nDataAttr = nData.putObject("attr");
		nDataAttr.put("title", filePath);

		ObjectNode nAttr = n1Node.putObject("attr");
		nAttr.put("id", c1.getId());
		nAttr.put("objType", objType);
		nAttr.put("readWarning", c1.getReadWarning());
		nAttr.put("readCritical", c1.getReadCritical());
		nAttr.put("writeWarning", c1.getWriteWarning());
		nAttr.put("writeCritical", c1.getWriteCritical());

		// Inherited exclusion is checked first, so a node that is both inherited-excluded and
		// excluded shows only the inherited marker.
		if (c1.isExclusionInherited()) {
			String span = "<span class='exclude-inherited'></span>";
			nAttr.put("excluded", span);
		} else if (c1.isExcluded()) {
			String span = "<span class='excluded-threshold'></span>";
			nAttr.put("excluded", span);
		} else {
			nAttr.put("excluded", "");
		}

		nAttr.put("readOverridden", c1.isReadOverridden());
		nAttr.put("writeOverridden", c1.isWriteOverridden());
		// Adds an HTML marker when any child carries its own override, and an empty string
		// otherwise.
		nAttr.put("childHaveOveride", c1.doesChildHaveOveride() ? "<span class='child-have-override' title='Has children with custom thresholds.'></span>" : "");

		nAttr.put("exclusionInherited", Boolean.valueOf(c1.isExclusionInherited()));
		// Parent limits let the client show inherited values; nodes without a parent leave out
		// every parent key.
		if (c1.getParent() != null) {
			nAttr.put("parentReadWarning", c1.getParent().getReadWarning());
			nAttr.put("parentReadCritical", c1.getParent().getReadCritical());
			nAttr.put("parentWriteWarning", c1.getParent().getWriteWarning());
			nAttr.put("parentWriteCritical", c1.getParent().getWriteCritical());
		}
	}
}
