/* Placeholder for the portal script "imagezoom", which is not bundled here. */
