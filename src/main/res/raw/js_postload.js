/* Placeholder for the portal script "postLoad", which is not bundled here. */
