package com.ellanex.sae.dockme.activities;
