/* Placeholder for the portal script "angular.min.js", which is not bundled here. */
