package oracle.dbtools.rt.web;

import oracle.dbtools.rt.entity.Entity;

public interface RequestEntity extends Entity {
	
	void verifySecurityConstraint(SecurityConstraint securityConstraint);
	
	/**
	 * Return the base path with no included path info.
	 * <h3>Usage</h3>
	 * <p>
	 * It is intended for creating other absolute paths within the environment
	 * from the call to base.
	 */
	String base();

	/**
	 * Return the content type sent for the request.
	 */
	ContentType contentType();
	
	/**
	 * Return the base path for the document.
	 * <h3>Usage</h3>
	 * <p>
	 * It is intended for creating other locations of data within the realm of 
	 * the requested resource.
	 */	
	String documentBase();
	
	/**
	 * The verb associated with the request.
	 */
	String method();

	/**
	 * Used to match handler URI templates and as the fallback for MIME type lookup.
	 */
	String path();

	String remoteUser();

}
