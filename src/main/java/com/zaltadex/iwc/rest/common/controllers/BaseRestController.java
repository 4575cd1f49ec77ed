package com.zaltadex.iwc.rest.common.controllers;

import com.zaltadex.iwc.rest.common.RestMessageHandler;
import com.zaltadex.iwc.rest.common.domain.response.RestResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Base for REST controllers. Every response built here wraps its body in a RestResponse together
 * with the messages collected by RestMessageHandler, so the handler is drained once per built
 * response.
 */
public abstract class BaseRestController {

	/**
	 * Builds a response entity with a 200 OK HTTP status.
	 */
	protected <T> ResponseEntity<RestResponse<T>> buildOkResponse() {
		// A null body still yields a RestResponse wrapper, so the status is 200 with the collected
		// messages and no payload.
		return buildOkResponse(null);
	}

	protected ResponseEntity<RestResponse<String>> buildOkSuccessResponse() {
		// The body is the literal string "SUCCESS", so the generic type is fixed to String.
		return buildOkResponse("SUCCESS");
	}

	/**
	 * Builds a response entity with a 200 OK HTTP status and a provided body.
	 *
	 * @param body The response body.
	 */
	protected <T> ResponseEntity<RestResponse<T>> buildOkResponse(T body) {
		return buildResponse(body, HttpStatus.OK);
	}

	/**
	 * Builds a response entity with a 201 CREATED HTTP status.
	 */
	protected <T> ResponseEntity<RestResponse<T>> buildCreatedResponse() {
		return buildCreatedResponse(null);
	}

	/**
	 * Builds a response entity with a 201 CREATED HTTP status and a provided body.
	 *
	 * @param body The response body.
	 */
	protected <T> ResponseEntity<RestResponse<T>> buildCreatedResponse(T body) {
		return buildResponse(body, HttpStatus.CREATED);
	}

	/**
	 * Builds a response entity with a 202 ACCEPTED HTTP status.
	 */
	protected <T> ResponseEntity<RestResponse<T>> buildAcceptedResponse() {
		return buildAcceptedResponse(null);
	}

	/**
	 * Builds a response entity with a 202 ACCEPTED HTTP status and a provided body.
	 *
	 * @param body The response body.
	 */
	protected <T> ResponseEntity<RestResponse<T>> buildAcceptedResponse(T body) {
		return buildResponse(body, HttpStatus.ACCEPTED);
	}

	/**
	 * Builds a response entity with a 204 NO_CONTENT HTTP status.
	 */
	protected <T> ResponseEntity<RestResponse<T>> buildNoContentResponse() {
		// The body is always null here, but the wrapper and its messages are still attached to the
		// response.
		return buildResponse(null, HttpStatus.NO_CONTENT);
	}

	/**
	 * Builds a response entity with a 404 NOT FOUND HTTP status.
	 */
	protected <T> ResponseEntity<RestResponse<T>> buildNotFoundResponse() {
		return buildResponse(null, HttpStatus.NOT_FOUND);
	}

	/**
	 * Builds a response entity with a 404 NOT FOUND HTTP status and a provided body.
	 *
	 * @param body The response body.
	 */
	protected <T> ResponseEntity<RestResponse<T>> buildNotFoundResponse(T body) {
		return buildResponse(body, HttpStatus.NOT_FOUND);
	}

	/**
	 * Builds a response entity with a 400 BAD REQUEST HTTP status.
	 */
	protected <T> ResponseEntity<RestResponse<T>> buildBadRequestResponse() {
		return buildResponse(null, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Builds a response entity with a 400 BAD REQUEST HTTP status and a provided body.
	 *
	 * @param body The response body.
	 */
	protected <T> ResponseEntity<RestResponse<T>> buildBadRequestResponse(T body) {
		return buildResponse(body, HttpStatus.BAD_REQUEST);
	}

	/**
	 * Builds a response entity with a 401 UNAUTHORIZED HTTP status and a provided body.
	 *
	 * @param body The response body.
	 */
	protected <T> ResponseEntity<RestResponse<T>> buildUnauthorizedResponse(T body) {
		return buildResponse(body, HttpStatus.UNAUTHORIZED);
	}

	/**
	 * Builds a response entity with a 403 FORBIDDEN HTTP status and a provided body.
	 *
	 * @param body The response body.
	 */
	protected <T> ResponseEntity<RestResponse<T>> buildForbiddenResponse(T body) {
		return buildResponse(body, HttpStatus.FORBIDDEN);
	}

	/**
	 * Builds a {@link RestResponse} with the provided body.
	 * Also adds the current messages from the {@link RestMessageHandler} to the response.
	 *
	 * @param body The body.
	 */
	private <T> ResponseEntity<RestResponse<T>> buildResponse(T body, HttpStatus status) {
		// The messages are read and cleared in the same step. A second response built in the same
		// request carries only the messages added since the first one.
		return new ResponseEntity<>(new RestResponse<>(body, RestMessageHandler.getAndClearMessages()), status);
	}

}
