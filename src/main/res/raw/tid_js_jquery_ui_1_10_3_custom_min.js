/* Placeholder for the portal script "jquery-ui-1.10.3.custom.min.js", which is not bundled here. */
