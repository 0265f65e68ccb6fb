/* Placeholder for the portal script "angular-element-validator.js", which is not bundled here. */
