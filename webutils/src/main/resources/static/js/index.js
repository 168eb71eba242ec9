// Shows the station (stationService get) and sends stationService set from the form.
function callStation(request) {
    return $.ajax({
        url: "/MilerelUtilsWs",
        type: "POST",
        contentType: "application/json",
        data: JSON.stringify($.extend({targetService: "stationService"}, request))
    }).done(showStation).fail(function (xhr) {
        $("#result").text(xhr.responseText);
    });
}

function showStation(station) {
    $("#stationId").text(station.stationId);
    $("#version").text(station.version);
    $("#prefferedVersion").text(station.prefferedVersion);
    $("#macs").text((station.macs || []).join(", "));
    $("#allowStream").text(station.allowStream);
    $("#allowStreamInput").prop("checked", station.allowStream === true);
    $("#result").text(JSON.stringify(station, null, 2));
}

$(function () {
    callStation({targetAction: "get"});
    $("#stationForm").on("submit", function (event) {
        event.preventDefault();
        var form = $(this).serializeObject();
        var request = {targetAction: "set", allowStream: form.allowStream === "true"};
        if (form.stationId) {
            request.stationId = Number(form.stationId);
        }
        if (form.preferredVersion) {
            request.preferredVersion = form.preferredVersion;
        }
        callStation(request);
    });
});
