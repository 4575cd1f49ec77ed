/*
 * Builds repository and local-server URLs, converts CentralLdap and CentralError to and from JSON
 * through JAXB with Jettison's mapped convention, and turns exceptions into readable failure text.
 * getRootCauseString first looks for a CentralError along the cause chain. For each
 * WebApplicationException it tries the message as JSON, then the CEN-CODE/CEN-MSG headers, then
 * the entity, and it falls back to exception-type messages only when none is found. Conversion
 * failures are logged at debug level and returned as null rather than thrown.
 */
package com.zaltadex.central.util;

import com.zaltadex.central.RemoteRepository;
import com.zaltadex.iwc.utils.ExceptionUtils;
import com.zaltadex.iwc.webservice.model.CentralError;
import com.zaltadex.iwc.webservice.model.CentralLdap;

import java.io.IOException;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.apache.cxf.common.util.StringUtils;
import org.apache.cxf.transport.http.HTTPException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.mapped.Configuration;
import org.codehaus.jettison.mapped.MappedNamespaceConvention;
import org.codehaus.jettison.mapped.MappedXMLStreamReader;
import org.codehaus.jettison.mapped.MappedXMLStreamWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class CentralUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(CentralUtils.class);
	
	
	/**
	 * Shared by all conversions; if creation in the static block fails it stays null, and each
	 * later marshal or unmarshal call then fails inside its own try block and yields null.
	 */
	private static JAXBContext jaxbContext = null;

	static {
		try {
			jaxbContext = JAXBContext.newInstance(CentralError.class, CentralLdap.class);
		} catch(Exception e) {
		}
	}

	
	public static String getWebServiceUrl(RemoteRepository remoteRepository) {
		
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(remoteRepository.getProtocol()).append("://").append(remoteRepository.getServer()).append(":")
				.append(remoteRepository.getPort()).append("/iwc/ws/rest");

		return urlBuilder.toString();
	}

	public static String getRemoteIgniteUrl(RemoteRepository repo) {

		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(repo.getProtocol()).append("://").append(repo.getServer()).append(":").append(repo.getPort())
				.append("/iwc");

		return urlBuilder.toString();
	}


	public static String getLocalServerUrl(HttpServletRequest request) {

		String protocol = request.getProtocol();
		protocol = protocol.toLowerCase();

		if (request.isSecure()) {
			protocol = "https://";
		} else {
			protocol = "http://";
		}

		String url = protocol + request.getServerName() + ":" + request.getServerPort();

		return url;
	}

	public static String getLocalCentralUrl(HttpServletRequest request) {

		String centralUrl = null;

		try {
			String cenPath = request.getRequestURI();
			// Keeps the URI up to and including its last slash, so /ctx/view/page.jsp becomes
			// /ctx/view/central.cen; a URI without a slash keeps its whole text before the suffix.
			int ix = cenPath.lastIndexOf('/');
			if (ix > -1) {
				cenPath = cenPath.substring(0, ix + 1);
			}

			cenPath += "central.cen";
			centralUrl = getLocalServerUrl(request) + cenPath;
		} catch (Exception ex) {
		}

		// Stays null if any step threw, since the exception is swallowed.
		return centralUrl;
	}

	public static String getRepoHostAndPort(RemoteRepository repo) {

		StringBuilder builder = new StringBuilder();
		builder.append(repo.getServer()).append(":").append(repo.getPort());

		return builder.toString();
	}

	public static String centralLdapToString(CentralLdap centralLdap) {

		try {

			Configuration config = new Configuration();
			MappedNamespaceConvention con = new MappedNamespaceConvention(config);
			StringWriter writer = new StringWriter();
			MappedXMLStreamWriter xmlWriter = new MappedXMLStreamWriter(con, writer);
			// The writer collects the mapped JSON text produced from the JAXB events; any failure
			// returns null instead.
			Marshaller marshaller = jaxbContext.createMarshaller();
			marshaller.marshal(centralLdap, xmlWriter);
			return writer.toString();
		} catch(Exception ex) {
			LOGGER.debug("Error unmarshalling CentralLdap, {}", ex.toString());
			return null;
		}
	}
	
	public static CentralLdap centralLdapFromString(String jsonString ) {
		
		CentralLdap centralLdap = null;
		
		try {
			
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			JSONObject json = new JSONObject(jsonString);
	        Configuration config = new Configuration();
	        MappedNamespaceConvention con = new MappedNamespaceConvention(config);
			centralLdap = (CentralLdap) unmarshaller.unmarshal(new MappedXMLStreamReader(json, con));
			
		} catch(Exception ex) {
			LOGGER.debug("Error unmarshalling CentralLdap, {}", ex.toString());
		}
		
		return centralLdap;
	}
	
	/**
	 * The response carries a CentralError entity typed as JSON, so getCentralError can later
	 * recover it from the exception's entity.
	 */
	public static WebApplicationException getWebApplicationException(Response.Status status, String message, int code) {
		Response.ResponseBuilder builder = Response.status(status);
		builder.type(MediaType.APPLICATION_JSON);
		CentralError error = new CentralError(message, code);
		builder.entity(error);
		WebApplicationException ex = new WebApplicationException(builder.build());
		return ex;
	}

	public static CentralError getCentralErrorFromException(Throwable ex) {

		Throwable ex2 = ex;

		// Follows getCause links inward and returns the first CentralError found on a
		// WebApplicationException; reaching a throwable with no cause returns null.
		while (true) {

			if (ex2 instanceof WebApplicationException) {
				// Tries the message as CentralError JSON first; only when that yields null are the
				// headers and entity checked.
				CentralError centralError = getCentralErrorFromString(ex2.getMessage());
				
				if(centralError == null) {
					centralError = getCentralError((WebApplicationException) ex2);
				}

				if (centralError != null) {
					return centralError;
				}
			}

			if (ex2.getCause() == null) {
				return null;
			} else {
				ex2 = ex2.getCause();
			}
		}
	}
	
	public static CentralError getCentralError(WebApplicationException wae) {
		
		if(wae != null) {
			Response response = wae.getResponse();
			if(response != null) {
				MultivaluedMap<String,Object> headers = response.getMetadata();
				// A CEN-CODE header takes priority over the entity; a non-numeric value makes
				// Integer.parseInt throw NumberFormatException.
				String code = (String)headers.getFirst("CEN-CODE");
				
				if(code != null) {
					List<Object> msgHdrs = headers.get("CEN-MSG");
					// Joins every non-empty CEN-MSG value with a comma and a space, so the values
					// a, empty and b give a, b.
					String errorMsg = msgHdrs.stream().map(msg -> (String) msg)
						.filter(msg -> !(msg == null || msg.isEmpty()))
						.collect(Collectors.joining(", "));
					
					CentralError error = new CentralError(errorMsg, Integer.parseInt(code));
					return error;
				} else {
					Object oError = response.getEntity();
					if(oError instanceof CentralError) {
						return (CentralError)oError;
					} else {
						return null;
					}
				}
			}
		}
		return null;
	}

	public static CentralError getCentralErrorFromString(String jsonString) {

		CentralError centralError = null;

		try {

			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
			JSONObject json = new JSONObject(jsonString);
	        Configuration config = new Configuration();
	        MappedNamespaceConvention con = new MappedNamespaceConvention(config);
			centralError = (CentralError) unmarshaller.unmarshal(new MappedXMLStreamReader(json, con));

		} catch (Exception ex) {
			LOGGER.debug("Error unmarshalling central error, {}", ex.toString());
		}

		return centralError;
	}

	/**
	 * Returns the CentralError message when one is found; otherwise it classifies the deepest
	 * cause by type and adds a prefix such as Unknown Host:.
	 */
	public static String getRootCauseString(Throwable ex) {
		CentralError error = getCentralErrorFromException(ex);

		if (error != null) {
			return error.getErrorMessage();
		} else {
				   
			Throwable rootCause = ExceptionUtils.getRootCause(ex);
			
			if (rootCause instanceof UnknownHostException) {
				return "Unknown Host: " + rootCause.getLocalizedMessage();
			} else if (rootCause instanceof ConnectException) {
				return "Unknown Address: " + rootCause.getLocalizedMessage();
			} else if (rootCause instanceof SocketTimeoutException) {
				return "SocketTimeoutException (" + rootCause.getLocalizedMessage() + ")";
			} else if (rootCause instanceof HTTPException) {
				return ((HTTPException) rootCause).getLocalizedMessage();
			} else if (rootCause instanceof WebApplicationException) {
				WebApplicationException wae = (WebApplicationException) rootCause;
				CentralError centralError = getCentralError(wae);
				if(centralError != null) {
					return centralError.getErrorMessage();
				} else {
					Response resp = wae.getResponse();
					// With no CentralError, the status code is paired with Spring's reason phrase,
					// so 404 gives 404 - Not Found; HttpStatus.valueOf throws
					// IllegalArgumentException for codes it does not define.
					return resp.getStatus() + " - " + HttpStatus.valueOf(resp.getStatus()).getReasonPhrase();	
				}
			} else {

				// A root cause with no message is reported by the class name of the exception
				// passed in.
				if (rootCause.getLocalizedMessage() == null) {
					return "Unknown Error - " + ex.getClass().getSimpleName();
				} else {
					return rootCause.getLocalizedMessage();
				}
			}
		}
	}
	
	public static String getUserAgent(HttpServletRequest request) {
		String sUserAgent = request.getHeader("user-agent");
		// A null and an empty user-agent header both map to Not Available.
		if(StringUtils.isEmpty(sUserAgent)) {
			sUserAgent = "Not Available";
		}
		
		return sUserAgent;
	}
	
	public static boolean isHostReachable(String serverName, int port) {
		
		boolean reachable = false;
		
		try {
			  InetAddress addr = InetAddress.getByName(serverName);
			  // Waits up to 5000 ms; any IOException, including an unresolvable name, counts as
			  // unreachable.
			  reachable = addr.isReachable(5000);
			} catch (IOException ex) {
				reachable = false;
			}
		
		return reachable;
	}
}
