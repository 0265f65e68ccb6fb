/* Placeholder for the portal script "jquery-1.10.2.min.js", which is not bundled here. */
