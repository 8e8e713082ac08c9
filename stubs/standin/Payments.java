// Stand-in for the payment gateways the wallet and the checkout call (mobile money at
// <WEB_SERVICES>/payments/mobile-money, PayPal at <WEB_SERVICES>/payments/paypal): a billing
// service with no account behind it, so it answers every payment as unpaid.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

class Payments implements HttpHandler {

    static final String UNPAID = "The payment was not completed: no payment service is connected";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        if (exchange.getRequestURI().getPath().endsWith("/paypal"))
            WebServices.reply(exchange, 402, "{\"error\":\"" + UNPAID + "\"}");
        else
            WebServices.reply(exchange, 200, "{\"success\":0,\"errormsg\":\"" + UNPAID + "\"}");
    }
}
