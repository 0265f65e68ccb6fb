/* Placeholder for the portal script "script.js", which is not bundled here. */
