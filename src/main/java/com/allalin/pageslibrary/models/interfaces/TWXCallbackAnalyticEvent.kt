package com.allalin.pageslibrary.models.interfaces

interface TWXCallbackAnalyticEvent
