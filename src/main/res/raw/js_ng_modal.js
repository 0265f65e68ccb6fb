/* Placeholder for the portal script "ng-modal.js", which is not bundled here. */
