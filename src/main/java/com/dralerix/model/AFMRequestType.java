package com.dralerix.model;

/**
 * Kinds of request that AFMHttpRequest.Builder turns into a path of the CMS or the tracking server.
 */
public enum AFMRequestType {
	GET_BEACON, GET_SETTINGS, PUT_BEACON, GET_MOBILE, GET_EMAIL, GET_USER, POST_USER
}
