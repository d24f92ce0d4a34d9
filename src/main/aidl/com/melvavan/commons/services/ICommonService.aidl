package com.melvavan.commons.services;

import android.os.Bundle;

interface ICommonService {
	Bundle sendRequest(in Bundle request);
}
