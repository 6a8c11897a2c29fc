/* bootstrap.min.js: not bundled */
