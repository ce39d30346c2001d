#!/usr/bin/env python3
"""Stand-in for AWS SES v2 (SendEmail) and the EC2 instance metadata service (IMDSv2 role credentials).

The portal's SesEmailSender (portal.email.sender=ses) reaches it through the AWS SDK's own settings:
  AWS_REGION=eu-west-1 AWS_ENDPOINT_URL_SESV2=http://127.0.0.1:18170 AWS_EC2_METADATA_SERVICE_ENDPOINT=http://127.0.0.1:18170
Prints every e-mail it receives (from, to, subject, text and html bodies) and answers {"MessageId": ...};
signatures are not checked. Usage: python3 stubs/ses/fake_ses.py [port]   (default 18170, on 127.0.0.1)
"""
import json
import sys
import uuid
from http.server import BaseHTTPRequestHandler, HTTPServer

ROLE = "portal-role"
CREDENTIALS = {"Code": "Success", "Type": "AWS-HMAC", "AccessKeyId": "AKIAFAKEFAKEFAKE",
               "SecretAccessKey": "fake-secret", "Token": "fake-token",
               "LastUpdated": "2024-01-01T00:00:00Z", "Expiration": "2099-01-01T00:00:00Z"}


class Handler(BaseHTTPRequestHandler):
    def _answer(self, code, body, content_type="application/json"):
        data = body.encode() if isinstance(body, str) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_PUT(self):
        if self.path == "/latest/api/token":
            return self._answer(200, "fake-imds-token", "text/plain")
        self._answer(404, {"message": "not found"})

    def do_GET(self):
        if self.path.rstrip("/") == "/latest/meta-data/iam/security-credentials":
            return self._answer(200, ROLE, "text/plain")
        if self.path == "/latest/meta-data/iam/security-credentials/" + ROLE:
            return self._answer(200, CREDENTIALS)
        if self.path == "/latest/dynamic/instance-identity/document":
            return self._answer(200, {"region": "eu-west-1"})
        self._answer(404, {"message": "not found"})

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path != "/v2/email/outbound-emails":
            return self._answer(404, {"message": "not found"})
        request = json.loads(body or b"{}")
        simple = request.get("Content", {}).get("Simple", {})
        message_id = str(uuid.uuid4())
        print(f"--- SES SendEmail {message_id}", flush=True)
        print("From:", request.get("FromEmailAddress"))
        print("To:", ", ".join(request.get("Destination", {}).get("ToAddresses", [])))
        print("Subject:", simple.get("Subject", {}).get("Data"))
        print("Text:", simple.get("Body", {}).get("Text", {}).get("Data"))
        print("Html:", simple.get("Body", {}).get("Html", {}).get("Data"), flush=True)
        self._answer(200, {"MessageId": message_id})

    def log_message(self, fmt, *args):
        print("request:", fmt % args, flush=True)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18170
    print(f"fake SES v2 and instance metadata on http://127.0.0.1:{port}", flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
